/*
 * A dialog that recommends one item (a product, indies product or book) passed as a BookDTO in the
 * "item" argument. "is_free" selects the free or paid layout and the analytics screen name.
 * onCreateView fills the title, description, genre and thumbnail from the item. The confirm button
 * opens the matching detail screen in LineMangaMainActivity and records that detail was chosen. On
 * dismiss a click event with target "detail" or "close" is sent unless "is_ignore_ga" is set, and
 * the activity's endGuideDialogShown flag is cleared.
 */
package jp.quatenex.linemanga.android.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import com.milazo.android.common.widget.EllipsizingTextView;

import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.IndiesProduct;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.dialog.BaseDialogFragment;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.ui.MiddleEllipsizeTextView;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;
import jp.quatenex.linemanga.android.viewer.ui.epubview.AspectRatioImageView;

public class EndGuideRecommendDialogFragment extends BaseDialogFragment {

    @InjectView(R.id.thumbnail)
    protected AspectRatioImageView mThumbnail;

    @InjectView(R.id.thumbnail_progress)
    protected View mThumbnailProgress;

    @InjectView(R.id.title)
    protected MiddleEllipsizeTextView mTitle;

    @InjectView(R.id.description)
    protected EllipsizingTextView mDescription;

    @InjectView(R.id.genre)
    protected TextView mGenre;

    @InjectView(R.id.ratingbar)
    @Optional
    protected RatingBar mRatingbar;

    @InjectView(R.id.double_btn_layout)
    protected LinearLayout mDoubleBtnLayout;

    @InjectView(R.id.confirm_btn)
    protected TextView mConfirmBtn;

    /**
     * Read from the "is_free" argument; chooses the layout and the analytics screen name.
     */
    private boolean isFree;

    private BookDTO bookDto;

    /**
     * When true, onDismiss sends no analytics.
     */
    private boolean ignoreGa;

    /**
     * Set just before dismissing from the confirm button, so onDismiss reports "detail"; otherwise
     * it reports "close".
     */
    private boolean detailClicked;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The layout follows whatever isFree holds when this runs, since isFree is assigned in
        // onCreateView.
        View view = inflater.inflate(isFree ? jp.linebd.lbdmanga.R.layout.endguide_free_recommend_dialog_fragment : jp.linebd.lbdmanga.R.layout.endguide_paid_recommend_dialog_fragment, null, false);

        Dialog dialog = new Dialog(getActivity(), jp.linebd.lbdmanga.R.style.modal_dialog_theme);
        dialog.setTitle(null);
        dialog.setContentView(view);
        // Touching outside the dialog cancels it, which also goes through onDismiss and is
        // reported as "close".
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        // The item is accepted only if it is a BookDTO. Otherwise dismiss() is called, but the
        // method goes on and returns an unfilled view.
        if (arguments != null && arguments.getSerializable("item") instanceof BookDTO) {
            bookDto = (BookDTO) arguments.getSerializable("item");
        } else {
            dismiss();
        }

        if (arguments != null) {
            isFree = arguments.getBoolean("is_free");
        } else {
            dismiss();
        }

        if (arguments != null) {
            ignoreGa = arguments.getBoolean("is_ignore_ga");
        }

        int resource = isFree ? jp.linebd.lbdmanga.R.layout.endguide_free_recommend_dialog_fragment : jp.linebd.lbdmanga.R.layout.endguide_paid_recommend_dialog_fragment;
        View rootView = inflater.inflate(resource, container, false);
        ButterKnife.inject(this, rootView);

        // Without an item, no view is filled in.
        if (bookDto == null) {
            dismiss();
        } else {
            ItemType itemType = bookDto.getType();
            switch (itemType) {
                case PRODUCT:
                    final Product product = bookDto.getProduct();
                    // The thumbnail is loaded only when a URL is present; the callback is given
                    // the progress view.
                    if (!TextUtils.isEmpty(product.thumbnail)) {
                        LineManga.getPicasso()
                                .load(product.thumbnail)
                                .into(mThumbnail, new PicassoLoadingViewHoldCallback(mThumbnailProgress));
                    }
                    mTitle.setText(product.name);
                    mDescription.setText(product.explanation);
                    mGenre.setText(product.genre_name);
                    break;
                case INDIES_PRODUCT:
                    final IndiesProduct indiesProduct = bookDto.getIndiesProduct();
                    if (!TextUtils.isEmpty(indiesProduct.getThumbnail())) {
                        LineManga.getPicasso()
                                .load(indiesProduct.getThumbnail())
                                .into(mThumbnail, new PicassoLoadingViewHoldCallback(mThumbnailProgress));
                    }
                    mTitle.setText(indiesProduct.getName());
                    mDescription.setText(indiesProduct.getExplanation());
                    mGenre.setText(indiesProduct.getGenreName());
                    break;
                case BOOK:
                    final Book book = bookDto.getBook();
                    if (!TextUtils.isEmpty(book.getThumbnail())) {
                        LineManga.getPicasso()
                                .load(book.getThumbnail())
                                .into(mThumbnail, new PicassoLoadingViewHoldCallback(mThumbnailProgress));
                    }
                    mTitle.setText(book.getDisplayName());
                    mDescription.setText(book.getExplanation());
                    mGenre.setText(book.getGenreName());
                    // The rating bar is set only when the layout contains one.
                    if (null != mRatingbar) {
                        mRatingbar.setRating(book.getFloorValuation());
                    }
                    // A selling price of 0 changes the button to the "read free" label; any other
                    // price gives the "book detail" label. Products and indies products keep the
                    // label from the layout.
                    if (book.getSellingPrice() == 0) {
                        mConfirmBtn.setText(getString(jp.linebd.lbdmanga.R.string.read_free));
                    } else {
                        mConfirmBtn.setText(getString(jp.linebd.lbdmanga.R.string.to_book_detail));
                    }
                    break;
                default:
                    break;

            } // end of switch
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        LineAnalyticsUtil.trackScreen(getAnalyticsPage());
    }

    /**
     * Screen name used for screen tracking, the dismiss impression and the click event.
     */
    private String getAnalyticsPage() {
        if (isFree) {
            return "popup_periodic";
        } else {
            return "popup_book";
        }
    }

    // 詳細へボタン
    @OnClick(R.id.confirm_btn)
    protected void onConfirmBtnClick() {
        // Does nothing, and leaves the dialog open, unless an item is present and the host
        // activity is LineMangaMainActivity.
        if (bookDto == null || !(getActivity() instanceof LineMangaMainActivity)) {
            return;
        }

        LineMangaMainActivity activity = (LineMangaMainActivity) getActivity();
        ItemType itemType = bookDto.getType();

        switch (itemType) {
            case PRODUCT:
                final Product product = bookDto.getProduct();
                // A periodic product opens its periodic detail screen; any other non-null product
                // opens its book list. A null product opens nothing but still falls through to the
                // dismiss below.
                if (product != null && product.is_periodic) {
                    activity.showFragment(PeriodicProductDetailFragment.newInstanceForProduct(bookDto.getProduct()), null);
                } else if (product != null) {
                    activity.showFragment(BookListFragment.newProductInstance(bookDto.getProduct()), null);
                }
                break;
            case INDIES_PRODUCT:
                activity.showFragment(IndiesProductDetailFragment.newInstance(bookDto.getIndiesProduct().getId()), null);
                break;
            case BOOK:
                activity.showFragment(BookDetailFragment.newInstance(bookDto.getBook().id, false), null);
                break;
            default:
                break;
        }

        // Must be set before dismiss() so that onDismiss sends "detail".
        detailClicked = true;
        dismiss();
    }

    // キャンセルボタン
    @OnClick(R.id.cancel_btn)
    protected void onCancelBtnClick() {
        dismiss();
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        // Any exception while sending analytics is caught so that dismissing keeps working; the
        // stack trace is printed only in debug builds.
        if (!ignoreGa) {
            try {
                LineAnalyticsUtil.trackScreenImpression(getAnalyticsPage(), "popup_periodic_button");
                LineAnalyticsUtil.ParamBuilder builder = new LineAnalyticsUtil.ParamBuilder();
                builder.setScreen(getAnalyticsPage())
                        .setMenu("popup_periodic_button");
                if (detailClicked) {
                    builder.setClickTarget("detail");
                } else {
                    builder.setClickTarget("close");
                }
                LineAnalyticsUtil.trackClick(builder.params);
            } catch (Exception e) {
                if (AppConfig.debugEnabled) {
                    e.printStackTrace();
                }
            }
        }
        // Cleared so that a later dismiss of the same fragment reports "close" unless confirm is
        // pressed again.
        detailClicked = false;

        // Tells the main activity that the end guide dialog is no longer shown.
        if (getActivity() instanceof LineMangaMainActivity) {
            ((LineMangaMainActivity) getActivity()).endGuideDialogShown = false;
        }
    }

}
