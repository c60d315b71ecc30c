/*
 * Abstract base screen for a periodic item's detail page: it inflates one layout, caches its views
 * and wires click listeners to them. Subclasses fill the header, author, description, explanation,
 * two one-row book grids and a sticker campaign block through its final bind, show and hide
 * helpers. Most sections start hidden in onCreateView and appear only when a subclass binds data,
 * so those helpers must run after onCreateView has set the view fields. Clicks reach overridable
 * hooks or the abstract subscribeToItem, and the first subscription waits behind a tip dialog
 * whose dismissal sets a preference flag. Sharing opens a ShareDialog when enabled and arranges
 * for the next onStart to call refreshAfterShare.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.adapter.ItemListAdapter;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.MissionSticker;
import jp.quatenex.linemanga.android.dialog.AlertDialogFragment;
import jp.quatenex.linemanga.android.dialog.ShareDialog;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;
import jp.quatenex.linemanga.android.utils.PrefUtils;
import jp.quatenex.linemanga.android.utils.Utils;

public abstract class PeriodicItemFragment extends BaseInTabContentAndProgressFragment implements AlertDialogFragment.AlertDialogInterface {
    TextView magazine;
    TextView publisher;
    TextView genre;
    protected ViewGroup stampCampaignGroup;
    protected TextView stampCampaignExplanation;
    protected ImageView stampCampaignStamp;
    
    /**
     * Read by the share listener each time a share option is picked; not assigned anywhere in this
     * class.
     */
    ItemType itemType;
    String itemId;
    String itemTitle;
    private TextView headerTitle;
    private ImageView topImage;
    private TextView productTitle;
    private TextView description;
    private TextView author;
    private TextView iineCount;
    private View stampOptionBadge;
    private GridView booksOnSaleList;
    private ItemListAdapter booksOnSaleAdapter;
    private View booksOnSaleGroup;
    private View periodicListGroup;
    private View periodicListEmptyGroup;
    private View explanationGroup;
    private GridView recommendedBooksList;
    private ItemListAdapter recommendedBooksAdapter;
    private View recommendedBooksGroup;
    private ImageView headerRightButton;
    private View readFirstItemButton;
    private TextView subscribeButton;
    private View showMoreItemsButton;
    private TextView explanation;
    private View noDistributionGroup;
    private TextView noDistributionExplanation;

    /**
     * Gate checked by onShareClicked; it stays false until setShareEnabled is called, so by
     * default a share tap goes to Utils.handleShareDisabled.
     */
    private boolean shareEnabled;
    /**
     * Set when a share dialog opens and cleared in the next onStart, so refreshAfterShare runs
     * once per opened dialog.
     */
    private boolean needsRefreshOnStart;

    /**
     * Performs the actual subscription; onSubscribeClicked calls it directly once the tip flag
     * exists, and onFavoriteTipDismissed calls it right after setting that flag.
     */
    protected abstract void subscribeToItem();

    protected static void handleTopImageClick() {
    }

    /**
     * Sets the list's layout height to its vertical padding plus the measured height of every
     * adapter item, so the whole list fits without inner scrolling. For example, top and bottom
     * padding of 8 each and three 100-pixel rows in a ListView with 2-pixel dividers give 16 + 300
     * + 2 * 2 = 320. A GridView is summed item by item as if each item were its own row, and a
     * list with no adapter is left unchanged.
     */
    protected static void fitListHeight(AbsListView list) {
        ListAdapter adapter = list.getAdapter();
        if (adapter == null) {
            return;
        }
        
        // Uses the list's current measured width, which is 0 before the list has been measured, so
        // call this after layout.
        int measureWidth = list.getMeasuredWidth() - list.getPaddingLeft() - list.getPaddingRight();
        int totalMeasuredHeight = list.getPaddingTop() + list.getPaddingBottom();
        
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each item comes from a fresh getView call with no recycled view, so every call
            // inflates or builds the rows again.
            View listItem = adapter.getView(i, null, list);
            // ViewGroup rows get explicit match-parent and wrap-content params so that measuring
            // does not run with null layout params.
            if (listItem instanceof ViewGroup) {
                listItem.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            listItem.measure(View.MeasureSpec.makeMeasureSpec(measureWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
            totalMeasuredHeight += listItem.getMeasuredHeight();

            // Dividers sit only between rows, so n rows add n - 1 divider heights and the first
            // row adds none.
            if (list instanceof ListView && i > 0) { // If ListView also add a divider
                totalMeasuredHeight += ((ListView)list).getDividerHeight(); 
            }
        }
        
        ViewGroup.LayoutParams params = list.getLayoutParams();
        params.height = totalMeasuredHeight;
        list.setLayoutParams(params);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        
        // The adapters are created in onCreate and reattached to the newly inflated grids in each
        // onCreateView, so they are kept when only the view is rebuilt.
        booksOnSaleAdapter = new ItemListAdapter(
                    getActivity(), R.layout.book_list_item,
                    512);
        
        recommendedBooksAdapter = new ItemListAdapter(
                    getActivity(), R.layout.book_list_item,
                    512);
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle bundle) {
        // Inflated without attaching; the container supplies only the layout params.
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.periodic_item_fragment, container, false);
        
        initBackButton(view);
        
        headerTitle = (TextView)view.findViewById(R.id.header_title);
        headerTitle.setText(R.string.book_detail);

        topImage = (ImageView)view.findViewById(R.id.top_image);
        topImage.setOnClickListener(new PeriodicItemFragment$1(this));
        productTitle = (TextView)view.findViewById(R.id.product_title);
        description = (TextView)view.findViewById(R.id.description);
        author = (TextView)view.findViewById(R.id.author);
        magazine = (TextView)view.findViewById(R.id.magazine);
        publisher = (TextView)view.findViewById(R.id.publisher);
        genre = (TextView)view.findViewById(R.id.genre);
        
        // These start hidden; setDescription and bindAuthor reveal description and author when
        // they have text, and the other three are left to subclasses.
        description.setVisibility(View.GONE);
        author.setVisibility(View.GONE);
        magazine.setVisibility(View.GONE);
        publisher.setVisibility(View.GONE);
        genre.setVisibility(View.GONE);
        iineCount = (TextView)view.findViewById(R.id.iine_count);
        stampOptionBadge = view.findViewById(R.id.stamp_option_badge);
        periodicListGroup = view.findViewById(R.id.periodic_item_list_and_list_menu_and_explanation_group);
        periodicListEmptyGroup = view.findViewById(R.id.periodic_item_list_and_list_menu_and_explanation_empty_group);
        
        readFirstItemButton = view.findViewById(R.id.read_first_item_button);
        readFirstItemButton.setOnClickListener(new PeriodicItemFragment$2(this));
        
        subscribeButton = (TextView)view.findViewById(R.id.subscribe_button);
        subscribeButton.setOnClickListener(new PeriodicItemFragment$3(this));
        showMoreItemsButton = view.findViewById(R.id.show_more_items);
        showMoreItemsButton.setOnClickListener(new PeriodicItemFragment$4(this));
        // Action buttons start hidden until a subclass calls the matching show method;
        // setListVisible(false) hides them again.
        hideReadFirstButton();
        hideSubscribeButton();
        hideShowMoreButton();
        
        explanationGroup = view.findViewById(R.id.explanation_group);
        explanation = (TextView)view.findViewById(R.id.explanation);
        noDistributionGroup = view.findViewById(R.id.no_distribution_explanation_group);
        noDistributionExplanation = (TextView) view.findViewById(R.id.no_distribution_explanation);
        
        stampCampaignGroup = (ViewGroup)view.findViewById(R.id.periodic_item_stamp_campaign_group);
        stampCampaignExplanation = (TextView)view.findViewById(R.id.stamp_campaign_explanation);
        stampCampaignStamp = (ImageView)view.findViewById(R.id.stamp_campaign_stamp);
        view.findViewById(R.id.stamp_campaign_more).setOnClickListener(new PeriodicItemFragment$5(this));
        
        // Hidden until showStampCampaign binds a campaign.
        stampCampaignGroup.setVisibility(View.GONE);
        
        booksOnSaleGroup = view.findViewById(R.id.books_on_sale_group);
        view.findViewById(R.id.show_more_books_on_sale).setOnClickListener(new PeriodicItemFragment$6(this));
        booksOnSaleList = (GridView)view.findViewById(R.id.books_on_sale_list);
        booksOnSaleList.setFocusableInTouchMode(false);
        booksOnSaleList.setOnItemClickListener(new PeriodicItemFragment$7(this));
        // The same column count caps how many books populateBooksOnSale and
        // populateRecommendedBooks add, so each grid holds a single row.
        booksOnSaleList.setNumColumns(Utils.getGridColumnCount(getActivity()));
        booksOnSaleList.setAdapter(booksOnSaleAdapter);
        
        recommendedBooksGroup = view.findViewById(R.id.recommended_books_group);
        recommendedBooksList = (GridView)view.findViewById(R.id.recommended_books_list);
        recommendedBooksList.setFocusableInTouchMode(false);
        recommendedBooksList.setOnItemClickListener(new PeriodicItemFragment$8(this));
        recommendedBooksList.setNumColumns(Utils.getGridColumnCount(getActivity()));
        recommendedBooksList.setAdapter(recommendedBooksAdapter);
        
        headerRightButton = (ImageView) view.findViewById(R.id.header_right_button);
        headerRightButton.setImageResource(R.drawable.topbar_icon_share);
        headerRightButton.setOnClickListener(new PeriodicItemFragment$9(this));
        // Stays hidden until a subclass calls showHeaderShareButton.
        headerRightButton.setVisibility(View.GONE); 
        
        return view;
    }

    /**
     * The id becomes the dialog's messageKey; the header button passes 0. When sharing is
     * disabled, only Utils.handleShareDisabled runs and no refresh is scheduled. Otherwise a
     * dialog opens with a listener bound to this fragment, and the flag makes the next onStart
     * call refreshAfterShare.
     */
    final void onShareClicked(int id) {
        if (!shareEnabled) {
            Utils.handleShareDisabled(getActivity());
        } else {
            ShareDialog dialog = new ShareDialog(getActivity());
            dialog.listener = new PeriodicItemFragment$PeriodicItemShareListener(this, (byte) 0);
            dialog.messageKey = id;
            dialog.open();
            needsRefreshOnStart = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag is cleared whether or not it was set, so one opened dialog leads to at most one
        // refresh.
        if (needsRefreshOnStart) {
            refreshAfterShare();
        }
        needsRefreshOnStart = false;
    }
    
    /**
     * Subclass hook for reloading after a share; the base does nothing.
     */
    protected void refreshAfterShare() {
        // NOP
    }
    
    /**
     * The Boolean is unboxed on assignment, so passing null throws a NullPointerException.
     */
    protected final void setShareEnabled(Boolean shareEnabled) {
        this.shareEnabled = shareEnabled;
    }

    /**
     * A null image URL leaves the top image as it was; the title is set as given, and the count is
     * shown through Utils.formatCount.
     */
    protected final void bindProductInfo(final String topImageUrl, String title, int iineCount) {
        if (topImageUrl != null) {
            // Loaded with no callback, so load failures are not reported here.
            LineManga.getPicasso().load(topImageUrl).into(topImage, null);
        }
        
        productTitle.setText(title);
        this.iineCount.setText(Utils.formatCount(iineCount));
    }
    
    /**
     * Three cases: an empty or null authorId hides the author view; an id without a URL shows
     * plain text; an id with a URL is shown underlined and made clickable, with the listener
     * passing the id and URL to onPrimaryLinkClick.
     */
    protected final void bindAuthor(String authorId, final String authorUrl) {
        if (TextUtils.isEmpty(authorId)) {
            author.setVisibility(View.GONE);
            return;
        }
        
        if (TextUtils.isEmpty(authorUrl)) {
            author.setText(authorId);
        } else {
            Spanned linkText = Html.fromHtml("<u>"+ authorId + "</u>");
            author.setText(linkText);
            author.setOnClickListener(new PeriodicItemFragment$10(this, authorId, authorUrl));
        }

        author.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the grid, then adds books until the adapter holds as many as the column count. With 3
     * columns and 5 books, the first 3 are shown and the show-more link appears because 5 > 3;
     * with exactly 3 books the link stays hidden. An empty list still makes the group visible with
     * no books.
     */
    protected final void populateBooksOnSale(List<BookDTO> books) {
        booksOnSaleAdapter.clear();
        
        for (BookDTO dto : books) {
            booksOnSaleAdapter.addBook(dto);
            // The check runs after each add, so the grid always receives at least the first book
            // when the list is not empty.
            if (booksOnSaleAdapter.getCount() >= Utils.getGridColumnCount(getActivity())) break; 
        }
        
        booksOnSaleGroup.setVisibility(View.VISIBLE);
        if (books.size() > Utils.getGridColumnCount(getActivity())) {
            booksOnSaleGroup.findViewById(R.id.show_more_books_on_sale).setVisibility(View.VISIBLE);
        } else {
            booksOnSaleGroup.findViewById(R.id.show_more_books_on_sale).setVisibility(View.GONE);
        }
    }

    /**
     * Same one-row cap as populateBooksOnSale, but this group has no show-more link, so extra
     * books are simply dropped.
     */
    protected final void populateRecommendedBooks(List<BookDTO> books) {
        recommendedBooksAdapter.clear();
        
        for (BookDTO dto : books) {
            recommendedBooksAdapter.addBook(dto);
            if (recommendedBooksAdapter.getCount() >= Utils.getGridColumnCount(getActivity())) break; 
        }
        
        recommendedBooksGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing if called before onCreateView has set the button; the other show and hide
     * helpers have no such guard.
     */
    protected final void showHeaderShareButton() {
        if (headerRightButton != null) {
            headerRightButton.setVisibility(View.VISIBLE); }
    }
    
    protected final void hideReadFirstButton() {
        readFirstItemButton.setVisibility(View.GONE);
    }
    
    protected final void showReadFirstButton() {
        readFirstItemButton.setVisibility(View.VISIBLE);
    }
    
    private void hideSubscribeButton() {
        subscribeButton.setVisibility(View.GONE);
    }

    protected final void showSubscribeButton() {
        subscribeButton.setVisibility(View.VISIBLE);
    }
    
    /**
     * Takes a string resource id, not literal text.
     */
    protected final void setSubscribeText(int resId) {
        subscribeButton.setText(resId);
    }

    private void hideShowMoreButton() {
        showMoreItemsButton.setVisibility(View.GONE);
    }

    protected final void showShowMoreButton() {
        showMoreItemsButton.setVisibility(View.VISIBLE);
    }

    protected final void hideBooksOnSale() {
        booksOnSaleGroup.setVisibility(View.GONE);
    }

    protected final void hideRecommendedBooks() {
        recommendedBooksGroup.setVisibility(View.GONE);
    }

    /**
     * Empty or null text hides both the explanation group and the no-distribution group. Any other
     * text shows both groups and puts the same text in each. The no-distribution views are
     * null-checked, so the method also works on layouts that lack them.
     */
    protected final void setExplanation(String text) {
        if (TextUtils.isEmpty(text)) {
            explanationGroup.setVisibility(View.GONE);
            if (noDistributionGroup != null) {
                noDistributionGroup.setVisibility(View.GONE);
            }
        } else {
            explanationGroup.setVisibility(View.VISIBLE);
            if (noDistributionGroup != null) {
                noDistributionGroup.setVisibility(View.VISIBLE);
            }
            explanation.setText(text);
            if (noDistributionExplanation != null) {
                noDistributionExplanation.setText(text);
            }
        }
    }
    
    /**
     * The list group and its empty-state group are always set to opposite visibility. Hiding the
     * list also hides the read-first, show-more and subscribe buttons, but showing it does not
     * bring them back, so callers must show them again.
     */
    protected final void setListVisible(boolean isVisible) {
        if (isVisible) {
            periodicListGroup.setVisibility(View.VISIBLE);
            periodicListEmptyGroup.setVisibility(View.GONE);
        } else {
            periodicListGroup.setVisibility(View.GONE);
            periodicListEmptyGroup.setVisibility(View.VISIBLE);
            hideReadFirstButton();
            hideShowMoreButton();
            hideSubscribeButton();
        }
    }

    /**
     * Link hooks reached through the click listeners with the captured text and URL; empty here so
     * each subclass chooses the action.
     */
    protected void onPrimaryLinkClick(String authorId, String authorUrl) { }

    protected void onSecondaryLinkClick(String authorName, String authorUrl) { }

    protected void onTertiaryLinkClick(String authorName, String authorUrl) { }

    /**
     * Hooks for the show-more-books, read-first and show-more-items clicks; the base class ignores
     * them.
     */
    protected void onShowMoreBooksClick() { }
    
    protected void onReadFirstItemClick() { }

    protected void onShowMoreItemsClick() { }

    protected final void onSubscribeClicked() {
        // The subscribe tip is shown only once; afterwards subscribing happens directly
        if (PrefUtils.getInstance(getActivity()).getFlag("hasPeriodicItemFavoriteTipShown")) {
            subscribeToItem();
        } else {
            // On the first click the tip dialog is tagged favoriteTip, so the alert callbacks can
            // recognise it, set the flag and then subscribe.
            AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
            builder.setTipStyle();
            builder.setMessage(R.string.subscribe_tip);
            builder.setPositiveButton(android.R.string.ok);
            builder.create().show(getChildFragmentManager(), "favoriteTip");
        }
    }

    /**
     * Empty or null text hides the description; otherwise it is shown with that text.
     */
    protected final void setDescription(String descriptionText) {
        if (TextUtils.isEmpty(descriptionText)) {
            description.setVisibility(View.GONE);
        } else {
            description.setText(descriptionText);
            description.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dispatches on the dialog tag. The favoriteTip tag completes the first subscription, the
     * no-service-region and not-distributed tags close this screen, and any other tag is ignored.
     * These tag strings must match the ones used when each dialog is shown.
     */
    @Override
    public final void onAlertDialogClosed(AlertDialogFragment dialog) {
        if ("favoriteTip".equals(dialog.getTag())) {
            onFavoriteTipDismissed();
        } else if ("dialog_tag_no_service_region_message".equals(dialog.getTag()) ||
                "dialog_not_distributed_error_message".equals(dialog.getTag())) {
            closeFragment();
        }
    }

    /**
     * Any button choice is handled the same way as closing; whichButton and isChecked are not
     * examined.
     */
    @Override
    public final void onAlertDialogItemSelected(AlertDialogFragment dialog, int whichButton, boolean isChecked) {
        if ("favoriteTip".equals(dialog.getTag())) {
            onFavoriteTipDismissed();
        } else if ("dialog_tag_no_service_region_message".equals(dialog.getTag()) ||
                "dialog_not_distributed_error_message".equals(dialog.getTag())) {
            closeFragment();
        }
    }

    /**
     * The flag is set before subscribing, so every later subscribe click skips the tip.
     */
    private void onFavoriteTipDismissed() {
        PrefUtils.getInstance(getActivity()).setFlag("hasPeriodicItemFavoriteTipShown");
        subscribeToItem();
    }

    /**
     * Shown in the child fragment manager with a tag that the alert callbacks map to
     * closeFragment, so dismissing it leaves this screen.
     */
    protected final void showNoServiceRegionDialog() {
        final AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setMessage(R.string.error_no_service_region);
        builder.setPositiveButton(android.R.string.ok);
        AlertDialogFragment dialog = builder.create();
        dialog.show(getChildFragmentManager(), "dialog_tag_no_service_region_message");
    }
    
    /**
     * Like showNoServiceRegionDialog, but with its own tag, which also leads to closeFragment.
     */
    protected final void showNotDistributedDialog() {
        final AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setMessage(R.string.no_distribution);
        builder.setPositiveButton(android.R.string.ok);
        AlertDialogFragment dialog = builder.create();
        dialog.show(getChildFragmentManager(), "dialog_not_distributed_error_message");
    }

    /**
     * Fills and shows the campaign block. Without a key visual URL, the stamp image is hidden.
     * Otherwise Picasso loads it with a callback that holds the campaign's progress view. The
     * badge view is null-checked, so layouts without it still work, and nothing in this class
     * hides the block or the badge again.
     */
    protected final void showStampCampaign(MissionSticker.MissionStickerItem missionStickerItem) {
        stampCampaignExplanation.setText(missionStickerItem.description);
        
        if (TextUtils.isEmpty(missionStickerItem.key_visual_url)) {
            stampCampaignStamp.setVisibility(View.GONE);
        } else {
            LineManga.getPicasso().load(missionStickerItem.key_visual_url)
                    .into(stampCampaignStamp, new PicassoLoadingViewHoldCallback(
                            stampCampaignGroup.findViewById(R.id.stamp_campaign_image_progress)));
            stampCampaignStamp.setVisibility(View.VISIBLE);
        }
        stampCampaignGroup.setVisibility(View.VISIBLE);
        if (stampOptionBadge != null) {
            stampOptionBadge.setVisibility(View.VISIBLE);
        }
    }
    
}
