/*
 * Lists the payment gateways; each constant holds one plugin slot, and since enum constants are
 * single instances that plugin is shared process-wide until replaced. toString() gives each
 * gateway's label, ALIPAY printing "AL".
 */
package jp.quatenex.common.android.billing;

import jp.quatenex.common.android.billing.control.BillingManagerPlugin;

public enum PG {
    GOOGLE {
        @Override
        public final String toString() {
            return "GOOGLE";
        }
    },
    AU {
        @Override
        public final String toString() {
            return "AU";
        }
    },
    ALIPAY {
        @Override
        public final String toString() {
            return "AL";
        }
    },

    SOFTBANK {
        @Override
        public final String toString() {
            return "SOFTBANK";
        }
    };

    private BillingManagerPlugin mPlugin;

    private PG() {
    }

    /**
     * Rejects null, so a plugin once set can be replaced but not cleared.
     */
    public void setPlugin(BillingManagerPlugin plugin) {
        if (plugin == null) {
            throw new NullPointerException("plugin shouldn't be null");
        }

        mPlugin = plugin;
    }

    public BillingManagerPlugin getPlugin() {
        return mPlugin;
    }

    public static final PG DEFAULT = GOOGLE;

}
