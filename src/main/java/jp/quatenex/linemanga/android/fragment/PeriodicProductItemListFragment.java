/*
 * Shows the volumes of one periodic product as a list and opens or shares an item when it is
 * tapped. The arguments set by newInstance are read in onCreate. onActivityCreated then starts
 * loader 1, whose callbacks fill the inherited adapter and scroll to the requested book. Tapping a
 * restricted item opens a share dialog and marks the list for one reload on the next onStart. An
 * ordinary item goes to the listener activity when one is attached; otherwise it opens a viewer
 * with request code 10001, and that viewer's return also reloads the list.
 */
package jp.quatenex.linemanga.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.OriginalPeriodicViewActivity;
import jp.quatenex.linemanga.android.adapter.ItemListAdapter;
import jp.quatenex.linemanga.android.dialog.ShareDialog;
import jp.quatenex.linemanga.android.utils.AnalyticsUtils;
import jp.quatenex.linemanga.android.viewer.LineMangaProgressiveBookViewerActivity;

public class PeriodicProductItemListFragment extends PeriodicItemListFragment {
    /**
     * This field is package-visible so the loader callbacks can compare it with each loaded book
     * id and set it on the adapter.
     */
    String bookId;
    private boolean isPrivateBrand;
    private PeriodicProductItemListFragment$PeriodicProductItemListListener listener;
    /**
     * Set when the share dialog is shown for a restricted item; onStart consumes it so the list is
     * fetched again once after the user comes back.
     */
    private boolean reloadOnStart;

    String productId;
    String title;

    public PeriodicProductItemListFragment() {
    }

    public static PeriodicProductItemListFragment newInstance(String productId, String title, boolean isPrivateBrand) {
        return newInstance(productId, title, isPrivateBrand, null);
    }

    /**
     * itemId is stored as bookId and marks the row to scroll to after loading; the three-argument
     * form passes null, which means no scrolling target.
     */
    public static PeriodicProductItemListFragment newInstance(String productId, String title, boolean isPrivateBrand, String itemId) {
        PeriodicProductItemListFragment f = new PeriodicProductItemListFragment();

        Bundle args = new Bundle();
        args.putString("productId", productId);
        args.putString("title", title);
        args.putBoolean("isPrivateBrand", isPrivateBrand);
        args.putString("bookId", itemId);
        f.setArguments(args);

        return f;
    }

    private void loadBookList() {
        // If loader 1 already exists it is given this fragment's callbacks and forced to fetch
        // again. Calling initLoader alone on an existing loader would only redeliver its last result.
        boolean existed = getLoaderManager().getLoader(1) != null;
        Bundle args = new Bundle();
        args.putString("productId", this.productId);
        Loader loader = getLoaderManager().initLoader(1, args, new PeriodicProductItemListFragment$ItemListLoaderCallbacks(this));
        if (existed) {
            loader.forceLoad();
        }
        // Progress is shown on every call, whether or not the loader already existed, and
        // onLoadFinished in the callbacks hides it again.
        showProgress();
    }

    @Override
    protected final void onItemClicked(ItemListAdapter.AdapterItem item) {
        // A tap that checkInterval reports as too soon is dropped entirely, with no dialog,
        // listener call or viewer start.
        if (!this.checkInterval.isTooSoon()) {
            if (item.readingRestricted) {
                ShareDialog dialog = new ShareDialog(getActivity());
                dialog.listener = new PeriodicProductItemListFragment$PeriodicItemShareListener(this, (byte) 0);
                dialog.messageResId = R.string.promote_read_ahead;
                dialog.showDialog();
                // The dialog does not block, so the flag is set immediately and the reload waits
                // for the fragment's next onStart.
                this.reloadOnStart = true;
            } else if (this.listener == null) {
                // isPrivateBrand chooses which viewer receives the item id. Request code 10001
                // lets onActivityResult reload the list when the viewer returns, whatever its
                // result code.
                startActivityForResult(this.isPrivateBrand ? OriginalPeriodicViewActivity.createIntent(getActivity(), item.id) : LineMangaProgressiveBookViewerActivity.createIntent(getActivity(), item.id), 10001);
            } else {
                this.listener.onBookSelected(item.id);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadBookList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10001) {
            loadBookList();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is set only when the host activity implements the interface; otherwise it
        // stays null and taps start a viewer directly.
        if (getActivity() instanceof PeriodicProductItemListFragment$PeriodicProductItemListListener) {
            this.listener = (PeriodicProductItemListFragment$PeriodicProductItemListListener) getActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments the strings stay null and isPrivateBrand stays false, so loading then
        // sends a null productId.
        if (args != null) {
            this.productId = args.getString("productId");
            this.title = args.getString("title");
            this.isPrivateBrand = args.getBoolean("isPrivateBrand");
            this.bookId = args.getString("bookId");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.listener != null) {
            this.listener.onFragmentDestroyed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsUtils.sendScreenViewById(getActivity(), R.string.ga_periodic_item_list);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (this.reloadOnStart) {
            loadBookList();
        }
        // Clearing the flag after the check means one restricted tap causes at most one reload,
        // and a plain restart causes none.
        this.reloadOnStart = false;
    }
}
