/*
 * Handles the four options of the ShareDialog that the fragment shows for a reading-restricted
 * item, and shares the whole product rather than the tapped book. Each callback builds a new
 * ShareUtil on the fragment's activity. It then forwards ItemType.PRODUCT, the fragment's
 * productId and its FragmentManager to the matching shareWith option method. Because the listener
 * keeps only the fragment, productId is read at the moment an option is chosen.
 */
package jp.quatenex.linemanga.android.fragment;

import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.dialog.ShareDialog;
import jp.quatenex.linemanga.android.utils.ShareUtil;

class PeriodicProductItemListFragment$PeriodicItemShareListener implements ShareDialog.Listener {
    final PeriodicProductItemListFragment fragment;

    private PeriodicProductItemListFragment$PeriodicItemShareListener(PeriodicProductItemListFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The byte argument is ignored; this overload just gives the fragment a non-private way to
     * build the listener, and the fragment calls it with 0.
     */
    PeriodicProductItemListFragment$PeriodicItemShareListener(PeriodicProductItemListFragment fragment, byte b) {
        this(fragment);
    }

    @Override
    public final void onFirstShareOption() {
        ShareUtil shareUtil = new ShareUtil(this.fragment.getActivity());
        ItemType itemType = ItemType.PRODUCT;
        PeriodicProductItemListFragment periodicProductItemListFragment = this.fragment;
        // productId can be null here if the fragment was created without arguments, and it is
        // forwarded unchanged.
        shareUtil.shareWithFirstOption(itemType, periodicProductItemListFragment.productId, periodicProductItemListFragment.getFragmentManager());
    }

    @Override
    public final void onSecondShareOption() {
        ShareUtil shareUtil = new ShareUtil(this.fragment.getActivity());
        ItemType itemType = ItemType.PRODUCT;
        PeriodicProductItemListFragment periodicProductItemListFragment = this.fragment;
        shareUtil.shareWithSecondOption(itemType, periodicProductItemListFragment.productId, periodicProductItemListFragment.getFragmentManager());
    }

    @Override
    public final void onThirdShareOption() {
        ShareUtil shareUtil = new ShareUtil(this.fragment.getActivity());
        ItemType itemType = ItemType.PRODUCT;
        PeriodicProductItemListFragment periodicProductItemListFragment = this.fragment;
        shareUtil.shareWithThirdOption(itemType, periodicProductItemListFragment.productId, periodicProductItemListFragment.getFragmentManager());
    }

    @Override
    public final void onFourthShareOption() {
        ShareUtil shareUtil = new ShareUtil(this.fragment.getActivity());
        ItemType itemType = ItemType.PRODUCT;
        PeriodicProductItemListFragment periodicProductItemListFragment = this.fragment;
        shareUtil.shareWithFourthOption(itemType, periodicProductItemListFragment.productId, periodicProductItemListFragment.getFragmentManager());
    }
}
