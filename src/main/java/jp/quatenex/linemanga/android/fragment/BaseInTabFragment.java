/*
 * Base for fragments shown inside a tab. After onAttach it holds the host activity as an
 * InTabFragmentListener and routes navigation, dialogs, tab selection and reloads through it. An
 * item tap is mapped to a screen by its item type (book detail, periodic product, book list or
 * indies product) and pushed with showFragment, while viewer launches start activities for a
 * result. A CheckIntervalBoolean created in onCreate throttles repeated taps on book opening and
 * viewer launches. markTabAccessed reaches two fragment levels up to stamp the enclosing
 * BaseMangaTabFragment's throttle.
 */
package jp.quatenex.linemanga.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import jp.quatenex.linemanga.android.IndiesViewActivity;
import jp.quatenex.linemanga.android.LineMangaBaseTabActivity;
import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.NovelViewActivity;
import jp.quatenex.linemanga.android.OriginalPeriodicViewActivity;
import jp.quatenex.linemanga.android.api.GenreApi;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.IndiesProduct;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.dialog.CommonDialog;
import jp.quatenex.linemanga.android.dialog.SimpleProgressDialogFragment;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.CheckIntervalBoolean;
import jp.quatenex.linemanga.android.utils.Consts;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.viewer.LineMangaProgressiveBookViewerActivity;

public abstract class BaseInTabFragment extends BaseFragment {

    /**
     * Set only in onAttach, and never cleared in this class. Methods without a null check
     * therefore assume the fragment is attached.
     */
    InTabFragmentListener listener;
    /**
     * Shared by onBookOpened and all four viewer launchers, so one tap on any of them can suppress
     * a quick follow-up tap on another.
     */
    protected CheckIntervalBoolean checkInterval;

    /**
     * Callbacks that the host activity must implement. onAttach throws if it does not.
     */
    public interface InTabFragmentListener {
        public void showFragment(Fragment kFragment);

        public void showFragmentWithView(Fragment kFragment, View sharedView);

        public void replaceFragment(Fragment kFragment);

        public void markTabAccessed();

        public void openBook(Book book);

        public void onBookOpened(Book book);

        public void showBookInfo(Book book);

        public void setTabFragment(LineMangaBaseTabActivity.TabType tab, Fragment kFragment);

        public void replaceTabFragment(LineMangaBaseTabActivity.TabType tab, Fragment kFragment);

        public void selectTab(LineMangaBaseTabActivity.TabType tab);

        public void showProgressDialog();

        public void hideProgressDialog();

        public void hideLoading();

        public boolean handleLink(String path);

        public void openLink(String path);

        public void reloadContent();

        public int getTabIndex();

        public void scrollToTop();

        public void reloadPage();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created after super.onCreate, so it is fresh on each onCreate call. No fields written
        // here are restored by Icepick.
        checkInterval = new CheckIntervalBoolean();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Checks getActivity() rather than the context argument, although the error message names
        // the context.
        if (getActivity() instanceof InTabFragmentListener) {
            listener = (InTabFragmentListener)getActivity();
        }
        else {
            throw new ClassCastException(context.toString() + " must implement InTabFragmentListener");
        }
    }

    protected final void openBook(Book book) {
        listener.openBook(book);
    }

    /**
     * Throttled by checkInterval: a true result drops the call before the listener or analytics
     * see it.
     */
    protected final void onBookOpened(Book book) {
        // 連続タッチ抑制
        if (checkInterval.checkInterval()) {
            return;
        }

        // Runs even when book is null. Only the analytics step below needs a book.
        listener.onBookOpened(book);
        if (book != null) {
            // Stays empty when no screen rule matches. For example, a BookListFragment whose list
            // type is neither AUTHOR nor PRODUCT sends menu "" with the event.
            String menu = "";
            if (this instanceof BookListFragment) {
                BookListFragment bookListFragment = (BookListFragment)this;
                if (bookListFragment.getListType() == Consts.BookListType.AUTHOR) {
                    menu = "author_list";
                } else if (bookListFragment.getListType() == Consts.BookListType.PRODUCT) {
                    menu = "series_list";
                }
            } else if (this instanceof BookDetailFragment) {
                menu = "description_book";
            } else if (this instanceof RankingListFragment && getParentFragment() instanceof RankingFragment) {
                RankingFragment rankingFragment = (RankingFragment)getParentFragment();
                if (rankingFragment.genreType == GenreApi.GenreType.BOOK_RANKING) {
                    menu = "ranking_book";
                } else if (rankingFragment.genreType == GenreApi.GenreType.FREE_BOOK_RANKING) {
                    menu = "ranking_campaign";
                } else if (rankingFragment.genreType == GenreApi.GenreType.BOOK_NEW) {
                    menu = "new_book";
                } else if (rankingFragment.genreType == GenreApi.GenreType.FREE_BOOK_NEW) {
                    menu = "new_book_campaign";
                }
            }
            // Sends a "viewer" screen event with the menu, item_type "book", the product id and
            // the book id. For example, a detail screen reports menu "description_book".
            LineAnalyticsUtil.ParamBuilder builder = new LineAnalyticsUtil.ParamBuilder();
            builder.setMenu(menu).put("item_type", "book")
                    .setProductId(book.productId).setBookId(book.id);
            LineAnalyticsUtil.trackScreenWithParams("viewer", builder.params);
        }
    }

    protected final void showBookInfo(Book book) {
        listener.showBookInfo(book);
    }

    protected final void openProgressiveViewer(String bookId) {
        // 連続タッチ抑制
        if (checkInterval.checkInterval()) {
            return;
        }

        Intent intent = LineMangaProgressiveBookViewerActivity.createIntent(getActivity(), bookId);
        // Three viewers share request code 10001, so a result handler cannot tell them apart by
        // code. Only the indies viewer uses 10003.
        startActivityForResult(intent, 10001);
    }

    protected final void openPeriodicViewer(String bookId) {
        // 連続タッチ抑制
        if (checkInterval.checkInterval()) {
            return;
        }

        Intent intent = OriginalPeriodicViewActivity.createIntent(getActivity(), bookId);
        startActivityForResult(intent, 10001);
    }

    protected final void openNovelViewer(String bookId) {
        // 連続タッチ抑制
        if (checkInterval.checkInterval()) {
            return;
        }

        Intent intent = NovelViewActivity.createIntent(getActivity(), bookId);
        startActivityForResult(intent, 10001);
    }

    protected final void openIndiesViewer(String bookId) {
        // 連続タッチ抑制
        if (checkInterval.checkInterval()) {
            return;
        }

        Intent intent = IndiesViewActivity.createIntent(getActivity(), bookId);
        startActivityForResult(intent, 10003);
    }

    /**
     * Null-guarded, unlike setTabFragment, selectTab and showProgress, so this call is a silent
     * no-op before attach.
     */
    public final void showFragment(Fragment kFragment) {
        if (listener != null) {
            listener.showFragment(kFragment);
        }
    }

    public final void showFragmentWithView(Fragment kFragment, View sharedView) {
        if (listener != null) {
            listener.showFragmentWithView(kFragment, sharedView);
        }
    }

    protected final void replaceFragment(Fragment kFragment) {
        if (listener != null) {
            listener.replaceFragment(kFragment);
        }
    }

    protected final void setTabFragment(LineMangaBaseTabActivity.TabType tab, Fragment kFragment) {
        listener.setTabFragment(tab, kFragment);
    }

    /**
     * Not final: BaseInTabContentBackStackFragment extends it to open its pending URL after this
     * stamp.
     */
    public void notifyTabReselected() {
        if (listener != null) {
            listener.markTabAccessed();
        }
    }

    protected final void selectTab(LineMangaBaseTabActivity.TabType tab) {
        listener.selectTab(tab);
    }

    /**
     * Shows the dialog through the activity. dismissProgressDialog below looks for its fragment in
     * this fragment's child manager instead.
     */
    protected final void showProgress() {
        listener.showProgressDialog();
    }

    protected final void onLoadingFinished() {
        if (listener != null) {
            listener.hideLoading();
        }
    }

    public final void refreshTabs() {
        if (listener != null) {
            listener.reloadContent();
        }
    }

    /**
     * Returns false when not attached, which callers see the same as a link the host declined.
     */
    public final boolean handleLink(String actionUrl) {
        if (listener != null) {
            return listener.handleLink(actionUrl);
        }
        return false;
    }

    /**
     * No null check: calling this or onReloadRequested before onAttach throws.
     */
    public final void onScrollToTopRequested() {
        listener.scrollToTop();
    }

    public final void onReloadRequested() {
        listener.reloadPage();
    }

    public final void openBookDto(BookDTO bookdto) {
        if (bookdto == null) {
            return;
        }

        // A null item type would make the switch throw. Types not listed fall through and do
        // nothing.
        ItemType type = bookdto.getType();
        switch (type) {
            case BOOK:
                Book info = bookdto.getBook();
                openBookDetail(info, null);
                break;
            case PRODUCT:
                Product product = bookdto.getProduct();
                // A PRODUCT here always goes to the periodic product screen. openBookDtoWithView
                // instead goes through openProduct, which can show a plain book list.
                openPeriodicProduct(product);
                break;
            case INDIES_PRODUCT:
                IndiesProduct indies = bookdto.getIndiesProduct();
                openIndiesProduct(indies);
                break;
        }
    }

    public final void openBookDtoWithView(BookDTO bookdto, View sharedView) {
        if (bookdto == null) {
            return;
        }

        ItemType type = bookdto.getType();
        switch (type) {
            case BOOK:
                Book info = bookdto.getBook();
                openBookDetail(info, sharedView);
                break;
            case PRODUCT:
                Product product = bookdto.getProduct();
                // autoBought false: opening from a list never requests the buy flag.
                openProduct(product, false);
                break;
            case INDIES_PRODUCT:
                IndiesProduct indies = bookdto.getIndiesProduct();
                openIndiesProduct(indies);
                break;
        }
    }

    public final void openBookDetail(Book book, View sharedView) {
        openBookDetailWithOptions(book, sharedView, false, null);
    }

    public final void openBookDetailWithOptions(Book book, View sharedView, boolean displayPlus, BookDetailFragment aboutBooksFragment) {
        // A periodic book with a product id redirects to its product. For example, is_periodic
        // true with productId "p1" opens the periodic product screen for "p1". A periodic book
        // with an empty productId still gets the book detail. book must not be null.
        if (book.is_periodic && !TextUtils.isEmpty(book.productId)) {
            openProductById(book.productId);
            return;
        }

        // With a shared view the detail fragment receives the view and the extra options. Without
        // one, only the book id is passed and displayPlus and aboutBooksFragment are ignored.
        if (sharedView != null) {
            showFragmentWithView(BookDetailFragment.newInstance(book.id, sharedView, displayPlus, false, aboutBooksFragment), sharedView);
        }
        else {
            showFragment(BookDetailFragment.newInstance(book.id));
        }
    }

    public final void openProduct(Product product, boolean autoBought) {
        if (product.is_periodic) {
            openPeriodicProduct(product);
            return;
        }

        showFragment(BookListFragment.newProductInstanceWithBuyFlag(product, autoBought));
    }

    /**
     * Builds a Product that carries only the id. The periodic detail screen gets nothing else
     * about the product.
     */
    public final void openProductById(String productId) {
        Product product = new Product();
        product.id = productId;
        openPeriodicProduct(product);
    }

    public final void openPeriodicProduct(Product product) {
        showFragment(PeriodicProductDetailFragment.newInstanceForProduct(product));
    }

    public final void openIndiesProduct(IndiesProduct indies) {
        showFragment(IndiesProductDetailFragment.newInstance(indies.getId()));
    }
    
    /**
     * Records the dialog on the main activity first, then shows it in this fragment's child
     * manager under tag "CommonDialog".
     */
    protected final void showCommonDialog(CommonDialog dialog) {
        setCommonDialog(dialog);
        dialog.show(getChildFragmentManager(), "CommonDialog");
    }

    /**
     * On any activity other than LineMangaMainActivity this does nothing, so the dialog is shown
     * but not recorded.
     */
    protected final void setCommonDialog(CommonDialog dialog) {
        if (getActivity() instanceof LineMangaMainActivity) {
            LineMangaMainActivity activity = (LineMangaMainActivity) getActivity();
            activity.commonDialog = dialog;
        }
    }

    /**
     * Needs to be added and nested at least two levels deep. Otherwise it returns without stamping
     * anything.
     */
    protected void markTabAccessed() {
        if (!isAdded() || getParentFragment() == null) {
            return;
        }

        // Writes the same timestamp that BaseMangaTabFragment.markTabAccessed writes, so the
        // effect on that fragment's tabCheckInterval is the same.
        if (getParentFragment().getParentFragment() instanceof BaseMangaTabFragment) {
            BaseMangaTabFragment parent = (BaseMangaTabFragment) getParentFragment().getParentFragment();
            parent.tabCheckInterval.lastCheckTime = System.currentTimeMillis();
        }
    }

    protected final void dismissProgressDialog() {
        DebugLog.trace();
        try {
            // Looks only in this fragment's child manager under tag "progress_dialog_fragment". A
            // fragment of another type under that tag throws ClassCastException, which is caught
            // below.
            SimpleProgressDialogFragment dialog = (SimpleProgressDialogFragment) getChildFragmentManager()
                    .findFragmentByTag("progress_dialog_fragment");
            DebugLog.log("dialog:%s", dialog);
            if (dialog != null) {
                // Allows state loss, so the dismiss also works after onSaveInstanceState. Any
                // exception is swallowed and printed only in debug builds.
                dialog.dismissAllowingStateLoss();
            }
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
    }
}
