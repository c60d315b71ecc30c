/*
 * Binds a list of book and product entries to list rows, and admits only items whose type is BOOK
 * or PRODUCT. getView inflates or reuses a row and caches its child views in a ViewHolder kept as
 * the row tag. It resets every optional view to hidden, then fills in the title, thumbnail,
 * buttons, ratings and labels according to the item type and the ListType fixed at construction.
 * Ranking list types also get a rank badge derived from the position, and on phones the text
 * column is centered when no button is visible. The inflater, dimensions and date formats are read
 * once in the constructor, and a separate comparator orders book entries by series row and volume.
 */
package jp.quatenex.linemanga.android.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.realm.BookShelfManager;
import jp.quatenex.linemanga.android.service.DownloadService;
import jp.quatenex.linemanga.android.ui.StrikeThroughTextView;
import jp.quatenex.linemanga.android.utils.DateFormatUtils;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;
import jp.quatenex.linemanga.android.utils.ThumbnailsUtil;
import jp.quatenex.linemanga.android.utils.Utils;
import jp.quatenex.linemanga.android.viewer.ui.epubview.AspectRatioImageView;

/**
 * Holds only BookDTO items: each add override casts its argument to BookDTO, so any other element
 * type fails with a ClassCastException.
 */
public class ListTypeItemAdapter extends BaseArrayAdapter {

    private LayoutInflater inflater;
    /**
     * Thumbnail size passed to ThumbnailsUtil.getImageUrl on every bind; no constructor assigns
     * it, so it stays null until set from outside.
     */
    public ThumbnailsUtil.ImageSizeType imageSizeType;
    /**
     * Chooses which layout variant getView applies to every row; set once by the constructor.
     */
    private ListType listType;
    /**
     * Pixel size from getDimension; used only for three-digit ranks from 100 to 999.
     */
    private float smallRankingTextSize;
    private float rankingTextSize;
    /**
     * Gap in pixels between the coin icon and the price text on the yellow button.
     */
    private int coinImageSpacing;
    /**
     * Year-month-day format used for the release date in BOOK_NEW lists.
     */
    private DateFormat dateFormat;
    private Context context;
    private DateFormat shortDateFormat;
    /**
     * Prepended to each image's shared-element transition name; stays null when the two-argument
     * constructor is used.
     */
    private String transitionPrefix;

    @Override
    public void add(Object item) {
        // Goes through the same filter as addAll, so a null item or a type other than BOOK or
        // PRODUCT is dropped without error.
        addIfSupported((BookDTO) item);
    }

    @Override
    public void addAll(Object[] collection) {
        // The array's runtime type must be BookDTO[] or the cast fails; the wrapped list then
        // resolves to the Collection overload below, which filters each element.
        addAll(Arrays.asList((BookDTO[]) collection));
    }

    private void addIfSupported(BookDTO item) {
        // Only these two types have a case in getView's switch, so the filter keeps every stored
        // item renderable.
        boolean supported = item != null && (item.getType() == ItemType.BOOK || item.getType() == ItemType.PRODUCT);
        if (supported) {
            super.add(item);
        }
    }

    @Override
    public void addAll(Collection collection) {
        // Each element is cast to BookDTO as the loop reads it, so a foreign element throws at
        // that point, after the earlier elements have already been added.
        for (BookDTO element : (Collection<BookDTO>) collection) {
            addIfSupported(element);
        }
    }

    public ListTypeItemAdapter(Context context, ListType listType, String transitionPrefix) {
        // Delegates all setup to the two-argument constructor, then records the transition prefix.
        this(context, listType);
        this.transitionPrefix = transitionPrefix;
    }

    public ListTypeItemAdapter(Context context, ListType listType) {
        // Starts with an empty backing list; items arrive only through the add methods.
        super(context, R.layout.list_type_itam_adapter_item, new ArrayList<BookDTO>());
        this.context = context;
        this.listType = listType;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Resources resources = context.getResources();
        // getDimension returns pixels as a float and the cast truncates it, e.g. 6.75 px becomes
        // 6.
        coinImageSpacing = (int) resources.getDimension(R.dimen.item_list_yellow_small_button_space_between_coin_image_and_text);
        rankingTextSize = resources.getDimension(R.dimen.item_list_ranking_text_size_default);
        smallRankingTextSize = resources.getDimension(R.dimen.item_list_ranking_text_size_small);
        // Both formats are built once per adapter instead of once per row.
        dateFormat = DateFormatUtils.createYmdFormat(getContext());
        shortDateFormat = DateFormatUtils.createMdFormat(getContext());
    }

    /**
     * Switches only the style of the view's current typeface and keeps its family; a view with no
     * typeface starts from the default one, and a null view is ignored.
     */
    private static void setBoldTypeface(TextView textView, boolean value) {
        if (textView == null) {
            return;
        }

        Typeface font = textView.getTypeface() != null ? textView.getTypeface() :
                value ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;

        textView.setTypeface(Typeface.create(font, value ? Typeface.BOLD : Typeface.NORMAL));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View row = convertView;

        if (row == null) {
            row = inflater.inflate(R.layout.list_type_itam_adapter_item, null);
            holder = new ViewHolder();
            holder.itemImage = (AspectRatioImageView) row.findViewById(jp.quatenex.linemanga.android.R.id.item_image);
            // The name is set on inflate and again on every rebind, using the current position,
            // e.g. prefix "home" and position 3 give "homeLISTTYPE_ITEM_3". When transitionPrefix
            // is null, string concatenation yields "nullLISTTYPE_ITEM_3".
            ViewCompat.setTransitionName(holder.itemImage, transitionPrefix + "LISTTYPE_ITEM_" + position);
            holder.imageLoadingCallback = new PicassoLoadingViewHoldCallback(holder.itemImage);
            holder.rankingText = (TextView) row.findViewById(jp.quatenex.linemanga.android.R.id.ranking_text);
            holder.titleText = (TextView) row.findViewById(jp.quatenex.linemanga.android.R.id.item_title);
            holder.authorText = (TextView) row.findViewById(jp.quatenex.linemanga.android.R.id.item_author);
            holder.ratingBar = (RatingBar) row.findViewById(jp.quatenex.linemanga.android.R.id.item_rating_bar);
            holder.yellowButtonText = (StrikeThroughTextView) row.findViewById(jp.quatenex.linemanga.android.R.id.item_yellow_button_text);
            holder.sellingPriceText = (TextView) row.findViewById(jp.quatenex.linemanga.android.R.id.selling_price_text);
            holder.yellowButtonBase = row.findViewById(jp.quatenex.linemanga.android.R.id.item_yellow_button_base);
            holder.grayButton = (Button) row.findViewById(jp.quatenex.linemanga.android.R.id.item_gray_button);
            holder.stampBadge = (ViewGroup) row.findViewById(jp.quatenex.linemanga.android.R.id.item_stamp_option_badge);
            holder.newBookStampBadge = (ViewGroup) row.findViewById(jp.quatenex.linemanga.android.R.id.item_stamp_option_badge_for_new_book);
            holder.dateText = (TextView) row.findViewById(jp.quatenex.linemanga.android.R.id.item_date);
            holder.valuationBase = row.findViewById(jp.quatenex.linemanga.android.R.id.item_valuation_base);
            holder.valuationCountText = (TextView) row.findViewById(jp.quatenex.linemanga.android.R.id.item_valuation_count);
            holder.iineText = (TextView) row.findViewById(jp.quatenex.linemanga.android.R.id.item_iine);
            holder.campaignText = (TextView) row.findViewById(jp.quatenex.linemanga.android.R.id.item_campaign);
            holder.yellowLabel = (TextView) row.findViewById(jp.quatenex.linemanga.android.R.id.item_yellow_label);
            holder.topYellowLabel = (TextView) row.findViewById(jp.quatenex.linemanga.android.R.id.item_top_yellow_label);
            holder.grayLabel = (TextView) row.findViewById(jp.quatenex.linemanga.android.R.id.item_gray_label);
            holder.explanationText = (TextView) row.findViewById(jp.quatenex.linemanga.android.R.id.item_explanation);
            holder.newBadge = (ImageView) row.findViewById(jp.quatenex.linemanga.android.R.id.new_badge);
            holder.grayLabelBottom = (TextView) row.findViewById(jp.quatenex.linemanga.android.R.id.item_gray_label_bottom);
            holder.textLayout= (LinearLayout) row.findViewById(jp.quatenex.linemanga.android.R.id.text_layout);
            // Stores the holder so the reuse branch below can skip the findViewById lookups.
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
            // A recycled row now shows a different position, so its transition name is rebuilt
            // from the current one.
            ViewCompat.setTransitionName(holder.itemImage, transitionPrefix + "LISTTYPE_ITEM_" + position);
        }

        // Items are always BOOK or PRODUCT because of addIfSupported, which the switch below
        // relies on.
        final BookDTO item = (BookDTO) getItem(position);
        // Cleared so that a previous item's title and author do not remain when a branch below
        // leaves them unset.
        holder.titleText.setText(null);
        holder.authorText.setText(null);
        TextView titleText = holder.titleText;
        // A periodic product in a non-DEFAULT list switches the title to two lines further down,
        // so every bind first restores a single line.
        if (titleText != null) {
            titleText.setSingleLine(true);
            titleText.setMaxLines(1);
        }

        holder.titleText.setVisibility(View.VISIBLE);
        holder.authorText.setVisibility(View.VISIBLE);

        // Every optional view starts out GONE; the branches below turn on only what the current
        // item and list type need.
        holder.grayButton.setVisibility(View.GONE);
        holder.yellowButtonBase.setVisibility(View.GONE);
        holder.sellingPriceText.setVisibility(View.GONE);
        holder.dateText.setVisibility(View.GONE);
        holder.valuationBase.setVisibility(View.GONE);
        holder.stampBadge.setVisibility(View.GONE);
        holder.newBookStampBadge.setVisibility(View.GONE);
        holder.iineText.setVisibility(View.GONE);
        holder.campaignText.setVisibility(View.GONE);
        holder.yellowLabel.setVisibility(View.GONE);
        holder.topYellowLabel.setVisibility(View.GONE);
        holder.grayLabel.setVisibility(View.GONE);
        holder.explanationText.setVisibility(View.GONE);
        holder.grayLabelBottom.setVisibility(View.GONE);

        // No default case: only the two types admitted by addIfSupported can reach this point.
        switch (item.getType()) {
            case BOOK:
                // 書籍の場合
                Book book = item.getBook();

                // タイトル
                holder.titleText.setText(book.getDisplayName());
                // Books are truncated in the middle, while products further down are truncated at
                // the end.
                holder.titleText.setEllipsize(TextUtils.TruncateAt.MIDDLE); // ... => 中央
                // 作者 または ジャンル名
                if (this.listType == ListType.DEFAULT) {
                    holder.authorText.setText(book.authorName);
                } else {
                    holder.authorText.setText(book.genreName);
                }

                // 画像
                if (book.isNoImage()) {
                    holder.itemImage.setImageResource(R.drawable.home_store_default_thumbnail1);
                } else {

                    // Prefers the URL for the configured size from the thumbnails set and falls
                    // back to the single thumbnail field when that lookup is empty.
                    String imageUrl = ThumbnailsUtil.getImageUrl(book.thumbnails, imageSizeType);
                    if (TextUtils.isEmpty(imageUrl)) {
                        imageUrl = book.thumbnail;
                    }
                    String backgroundColor = null;
                    if (book.thumbnails != null) {
                        backgroundColor = book.thumbnails.getBackgroundColor();
                    }
                    // White is used when the thumbnails set is missing or has no background color.
                    if (TextUtils.isEmpty(backgroundColor)) {
                        backgroundColor = "#FFFFFF";
                    }
                    // The callback object is created once per row and reused, so its color and
                    // default-thumbnail flag are set again before every load.
                    holder.imageLoadingCallback.setBackgroundColor(backgroundColor);
                    holder.imageLoadingCallback.useDefaultThumbnail = true;
                    loadImage(imageUrl, holder.itemImage, holder.imageLoadingCallback);
                }

                // 本棚に入っているかどうか
                boolean inBookShelf = BookShelfManager.getInstance().hasBookUniqueIdInRealm(this.context, book.book_unique_id);

                // The yellow button has three states: owned books show read or downloading, books
                // that are not owned but can be bought show the price, and any other book leaves
                // it GONE from the reset.
                if (inBookShelf) {
                    // 本棚に入っている
                    // 黄色ボタン
                    holder.yellowButtonText.setTextColor(this.context.getResources().getColor(R.color.black_btn_txt));
                    holder.yellowButtonText.setIsShowStrikeThrough(false);
                    // A missing DownloadService instance counts as not downloading.
                    boolean isDownloading = (DownloadService.getInstance() != null && DownloadService.getInstance().hasItem(book.id));
                    holder.yellowButtonText.setText(isDownloading ? R.string.downloading : R.string.read);
                    // Pixel units match the getDimension value, so the size is not scaled a second
                    // time.
                    holder.yellowButtonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimension(R.dimen.book_list_button_text_size));
                    setBoldTypeface(holder.yellowButtonText, true);
                    // Removes the coin icon that a price binding on this recycled row may have
                    // added.
                    holder.yellowButtonText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    holder.yellowButtonBase.setOnClickListener(new AdjustClickPositionClickListener(parent, position));
                    holder.yellowButtonBase.setVisibility(View.VISIBLE);
                } else if (book.isEnableBuy()) {
                    // 本棚に入っていない
                    // 黄色ボタン
                    holder.yellowButtonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimension(R.dimen.book_list_button_number_size));
                    setBoldTypeface(holder.yellowButtonText, false);
                    // Equal prices, e.g. 500 and 500, show "500" in black with no discount text.
                    // With a regular price of 500 and a selling price of 300, the button shows a
                    // struck-through "500" and sellingPriceText shows "300".
                    if (book.sellingPrice == book.regularPrice) {
                        holder.yellowButtonText.setIsShowStrikeThrough(false);
                        holder.yellowButtonText.setTextColor(this.context.getResources().getColor(R.color.black_btn_txt));
                        holder.yellowButtonText.setText(Utils.formatNumber(book.sellingPrice));
                        holder.sellingPriceText.setVisibility(View.GONE);
                    } else {
                        holder.yellowButtonText.setIsShowStrikeThrough(true);
                        holder.yellowButtonText.setTextColor(this.context.getResources().getColor(R.color.original_price_color));
                        holder.yellowButtonText.setText(Utils.formatNumber(book.regularPrice));
                        holder.sellingPriceText.setVisibility(View.VISIBLE);
                        holder.sellingPriceText.setText(Utils.formatNumber(book.sellingPrice));
                    }
                    holder.yellowButtonText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_coin_middle, 0, 0, 0);
                    holder.yellowButtonText.setCompoundDrawablePadding(coinImageSpacing);

                    holder.yellowButtonBase.setOnClickListener(new AdjustClickPositionClickListener(parent, position));
                    holder.yellowButtonBase.setTag(row);
                    holder.yellowButtonBase.setVisibility(View.VISIBLE);
                }

                // 試し読みボタン
                if (!TextUtils.isEmpty(book.sampleBookId) && book.enableBuy && !inBookShelf) {
                    holder.grayButton.setText(R.string.browse);
                    holder.grayButton.setOnClickListener(new AdjustClickPositionClickListener(parent, position));
                    holder.grayButton.setVisibility(View.VISIBLE);
                }

                // Ranking, series and related lists move the author to the lower gray label and
                // show the rating only for books that are not periodic.
                if (listType == ListType.BOOK_RANKING || listType == ListType.BOOK_SERIES || listType == ListType.PERIODIC_RELATED_BOOK) {
                    holder.authorText.setVisibility(View.GONE);
                    holder.grayLabelBottom.setVisibility(View.VISIBLE);
                    holder.grayLabelBottom.setText(book.authorName);
                    if (!book.is_periodic) {
                        holder.ratingBar.setRating(book.getFloorValuation());
                        holder.valuationCountText.setText(getContext().getString(R.string.parentheses, Utils.formatNumber(book.valuationCount)));
                        holder.valuationBase.setVisibility(View.VISIBLE);
                    }
                } else if (listType == ListType.CUSTOM_TAG_STORE || listType == ListType.RECOMMEND_LIST || listType == ListType.BOOK_HISTORY || listType == ListType.BOOK_RECOMMEND_BY_PRODUCT_ID) {
                    holder.authorText.setVisibility(View.GONE);
                    holder.grayLabelBottom.setVisibility(View.VISIBLE);
                    holder.grayLabelBottom.setText(book.genreName);
                    if (!book.is_periodic) {
                        holder.ratingBar.setRating(book.getFloorValuation());
                        holder.valuationCountText.setText(getContext().getString(R.string.parentheses, Utils.formatNumber(book.valuationCount)));
                        holder.valuationBase.setVisibility(View.VISIBLE);
                    }
                } else if (listType == ListType.BOOK_NEW) {
                    holder.authorText.setVisibility(View.VISIBLE);
                    holder.authorText.setText(book.authorName);
                    String permitStart = null;
                    // A null permitStart leaves the date text null, so the date view shows as
                    // empty.
                    if (book.permitStart != null) {
                        permitStart = dateFormat.format(book.permitStart);
                    }
                    holder.dateText.setText(permitStart);
                    holder.dateText.setVisibility(View.VISIBLE);
                } else if (listType == ListType.READING_BOOK_NEW) {
                    // The formatted permit date goes to grayLabel with an extra top margin, the
                    // genre goes to campaignText, and the new badge follows isReleaseDate. The
                    // margin is written into the label's existing layout params object.
                    holder.authorText.setVisibility(View.GONE);
                    holder.yellowLabel.setVisibility(View.GONE);
                    String permitDate = DateFormatUtils.formatYmdPermit(context, book.getPermitStart());
                    holder.grayLabel.setText(permitDate);
                    holder.grayLabel.setVisibility(View.VISIBLE);
                    LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) holder.grayLabel.getLayoutParams();
                    param.setMargins(0, this.context.getResources().getDimensionPixelSize(R.dimen.book_list_first_sub_item_margin_top), 0, 0);
                    holder.campaignText.setText(book.genreName);
                    holder.campaignText.setVisibility(View.VISIBLE);
                    if (book.isReleaseDate) {
                        holder.newBadge.setVisibility(View.VISIBLE);
                    } else {
                        holder.newBadge.setVisibility(View.GONE);
                    }
                } else if (!book.is_periodic) {
                    // 定期購読ではない
                    holder.ratingBar.setRating(book.getFloorValuation());
                    holder.valuationCountText.setText(getContext().getString(R.string.parentheses, Utils.formatNumber(book.valuationCount)));
                    holder.valuationBase.setVisibility(View.VISIBLE);
                }

                break;
            case PRODUCT:
                // 商品の場合
                Product product = item.getProduct();
                holder.titleText.setText(product.name);
                holder.titleText.setEllipsize(TextUtils.TruncateAt.END);
                holder.authorText.setText(product.author_name);
                // 画像
                if (product.isNoImage) {
                    holder.itemImage.setImageResource(R.drawable.home_store_default_thumbnail1);
                } else {
                    String imageUrl = ThumbnailsUtil.getImageUrl(product.thumbnails, imageSizeType);
                    if (TextUtils.isEmpty(imageUrl)) {
                        imageUrl = product.thumbnail;
                    }
                    String backgroundColor = null;
                    if (product.thumbnails != null) {
                        backgroundColor = product.thumbnails.getBackgroundColor();
                    }
                    if (TextUtils.isEmpty(backgroundColor)) {
                        backgroundColor = "#FFFFFF";
                    }
                    holder.imageLoadingCallback.setBackgroundColor(backgroundColor);
                    holder.imageLoadingCallback.useDefaultThumbnail = true;
                    loadImage(imageUrl, holder.itemImage, holder.imageLoadingCallback);
                }
                // Periodic products show a like count instead of a rating; other products show the
                // rating and may get a sample button.
                if (product.is_periodic) {
                    // 定期刊行物
                    holder.iineText.setText(Utils.formatNumber(product.iineCount));
                    holder.iineText.setVisibility(View.VISIBLE);
                } else {
                    // 試し読みボタン
                    if (!TextUtils.isEmpty(product.sampleBookIdOneVolume) && !TextUtils.isEmpty(product.bookIdOneVolume) && product.enableBuy) {
                        holder.grayButton.setText(R.string.browse);
                        holder.grayButton.setOnClickListener(new AdjustClickPositionClickListener(parent, position));
                        holder.grayButton.setVisibility(View.VISIBLE);
                    }

                    holder.ratingBar.setRating(product.getFloorValuation());
                    holder.valuationCountText.setText(getContext().getString(R.string.parentheses, Utils.formatNumber(product.valuationCount)));
                    holder.valuationBase.setVisibility(View.VISIBLE);
                }

                // Periodic products in TAG lists replace the author with the periodic description
                // and show a brief explanation.
                if (listType == ListType.TAG && product.is_periodic) {
                    holder.authorText.setVisibility(View.GONE);

                    holder.yellowLabel.setText(product.periodic_description);
                    holder.yellowLabel.setVisibility(View.VISIBLE);

                    // 詳細説明文
                    holder.explanationText.setText(product.brief);
                    holder.explanationText.setVisibility(View.VISIBLE);
                }

                // Only the visibility changes here; no text is assigned to campaignText on this
                // path.
                if (listType == ListType.RANKING && product.isCampaign && !product.is_periodic) {
                    holder.campaignText.setVisibility(View.VISIBLE);
                }

                // Periodic products in rankings show the genre in the yellow label and the
                // periodic description in the gray one.
                if (listType == ListType.RANKING && product.is_periodic) {
                    holder.authorText.setVisibility(View.GONE);
                    holder.yellowLabel.setText(product.genre_name);
                    holder.yellowLabel.setVisibility(View.VISIBLE);
                    holder.grayLabel.setText(product.periodic_description);
                    holder.grayLabel.setVisibility(View.VISIBLE);
                }

                if (listType == ListType.FREE_BOOK_RECOMMEND) {
                    holder.authorText.setVisibility(View.GONE);
                    holder.yellowLabel.setVisibility(View.GONE);
                    holder.grayLabel.setText(product.genre_name);
                    holder.grayLabel.setVisibility(View.VISIBLE);
                    // The campaign end string is parsed, then formatted as month and day, and
                    // placed in the free-until message together with the campaign book count.
                    String dateText = DateFormatUtils.formatMd(this.context, DateFormatUtils.parse(product.campaignFinishedOn));
                    holder.campaignText.setText(this.context.getString(R.string.free_until_date, dateText, String.valueOf(product.campaignBookCount)));
                    holder.campaignText.setVisibility(View.VISIBLE);
                    if (product.isReleaseDate) {
                        holder.newBadge.setVisibility(View.VISIBLE);
                    } else {
                        holder.newBadge.setVisibility(View.GONE);
                    }
                }

                if (listType == ListType.FREE_BOOK_NEW || listType == ListType.FREE_BOOK_RANKING) {
                    holder.yellowLabel.setVisibility(View.GONE);
                    holder.grayLabel.setVisibility(View.GONE);
                    String dateText = DateFormatUtils.formatMd(this.context, DateFormatUtils.parse(product.campaignFinishedOn));

                    holder.campaignText.setText(this.context.getString(R.string.free_until_date, dateText, String.valueOf(product.campaignBookCount)));
                    holder.campaignText.setVisibility(View.VISIBLE);
                    // Both free lists show the campaign message, but only FREE_BOOK_NEW can show
                    // the new badge.
                    if (product.isReleaseDate && listType == ListType.FREE_BOOK_NEW) {
                        holder.newBadge.setVisibility(View.VISIBLE);
                    } else {
                        holder.newBadge.setVisibility(View.GONE);
                    }
                }

                if (listType == ListType.CUSTOM_TAG_STORE) {
                    holder.authorText.setVisibility(View.GONE);
                    holder.grayLabelBottom.setVisibility(View.VISIBLE);
                    holder.grayLabelBottom.setText(product.genre_name);
                    // For products that are not periodic, the rating was already filled at the top
                    // of this branch; this block sets it again next to the lower genre label.
                    if (!product.is_periodic) {
                        holder.ratingBar.setRating(product.getFloorValuation());
                        holder.valuationCountText.setText(getContext().getString(R.string.parentheses, Utils.formatNumber(product.valuationCount)));
                        holder.valuationBase.setVisibility(View.VISIBLE);
                    }
                }

                if (listType == ListType.DEFAULT) {
                    // In DEFAULT lists a periodic product that has a one-volume book id gets a
                    // read-first-episode gray button.
                    if (product.is_periodic && !TextUtils.isEmpty(product.bookIdOneVolume)) {
                        holder.grayButton.setText(R.string.read_first_episode);
                        holder.grayButton.setOnClickListener(new AdjustClickPositionClickListener(parent, position));
                        holder.grayButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (product.is_periodic) {
                        TextView textView = holder.titleText;
                        if (textView != null) {
                            // allow the title to wrap onto two lines
                            textView.setSingleLine(false);
                            textView.setMaxLines(2);
                        }
                    }
                }

                break;
        }

        // Keeps the buttons and labels from taking focus, so the list row itself can still receive
        // item clicks.
        holder.grayButton.setFocusable(false);
        holder.yellowButtonBase.setFocusable(false);
        holder.yellowButtonText.setFocusable(false);
        holder.sellingPriceText.setFocusable(false);
        holder.grayLabelBottom.setFocusable(false);

        // The rank comes from the position, e.g. position 0 is rank 1, so the adapter order must
        // already be the ranking order.
        if (listType == ListType.RANKING || listType == ListType.FREE_BOOK_RANKING || listType == ListType.BOOK_RANKING) {
            int ranking = position + 1;
            holder.rankingText.setVisibility(View.VISIBLE);
            holder.itemImage.setScaleType(ImageView.ScaleType.FIT_START);

            // Ranks 1 to 3 use the top color and normal size; 4 to 99 use the other color and
            // normal size; 100 to 999 use the small size; 1000 and above hide the badge.
            if (ranking <= 3) {
                // 上位3位
                holder.rankingText.setText(String.valueOf(ranking));
                holder.rankingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, rankingTextSize);
                holder.rankingText.setBackgroundColor(this.context.getResources().getColor(R.color.ranking_before_4));
            } else if (ranking <= 999) {
                // 4位から999位まで
                holder.rankingText.setBackgroundColor(this.context.getResources().getColor(R.color.ranking_after_4));
                // 三桁の場合のみフォントをちょっと小さくする
                if (ranking <= 99) {
                    holder.rankingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, rankingTextSize);
                } else {
                    holder.rankingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallRankingTextSize);
                }
                holder.rankingText.setText(String.valueOf(ranking));
            } else {
                // 1000位以降は「(順位) (タイトル)」という表示になる
                holder.rankingText.setVisibility(View.GONE);

                // The title is read back from the view that the switch filled, so position 1234
                // gives rank 1235 and the title "1235 <title>"; an empty title leaves "1235 ".
                String title = holder.titleText.getText().toString();
                StringBuilder titleBuilder = new StringBuilder();
                titleBuilder.append(ranking).append(" ");
                if (!TextUtils.isEmpty(title)) {
                    titleBuilder.append(title);
                }
                holder.titleText.setText(titleBuilder.toString());
            }
        } else {
            // Non-ranking lists use the same scale type and always hide the badge.
            holder.itemImage.setScaleType(ImageView.ScaleType.FIT_START);
            // 通常モードの時は非表示
            holder.rankingText.setVisibility(View.GONE);
        }
        // タブレット以外で、グレーボタンと黄色ボタンがなければテキストを縦方向に中央寄せ
        if (holder.textLayout != null) {
            if(!Utils.isTablet(this.context)) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.textLayout.getLayoutParams();
                if (holder.grayButton.getVisibility() == View.GONE && holder.yellowButtonBase.getVisibility() == View.GONE) {
                    // A value of 0 removes a rule; a recycled row keeps its previous params, so
                    // each branch clears the other alignment rule before setting its own.
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                    params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                    holder.textLayout.setLayoutParams(params);
                } else {
                    // 上寄せ
                    params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    holder.textLayout.setLayoutParams(params);
                }
            }
        }
        return row;
    }

    /**
     * Each value selects which label, rating and button blocks getView applies. RANKING,
     * FREE_BOOK_RANKING and BOOK_RANKING also get the rank badge.
     */
    public enum ListType {
        DEFAULT,
        RANKING,
        TAG,
        BOOK_HISTORY,
        RECOMMEND_LIST,
        FREE_BOOK_RANKING,
        BOOK_RECOMMEND_BY_PRODUCT_ID,
        READING_BOOK_NEW,
        FREE_BOOK_RECOMMEND,
        FREE_BOOK_NEW,
        BOOK_RANKING,
        BOOK_NEW,
        BOOK_SERIES,
        CUSTOM_TAG_STORE,
        PERIODIC_RELATED_BOOK
    }

    /**
     * Child views are looked up once per inflated row and kept on the row as its tag.
     */
    public static class ViewHolder {
        public AspectRatioImageView itemImage;          // 書籍・商品画像
        public TextView titleText;                      // タイトルテキスト
        public TextView authorText;                     // 作者・ジャンルラベル
        public TextView rankingText;                    // ランキング
        public RatingBar ratingBar;                     // 五段階評価
        public TextView valuationCountText;             // 評価数
        public Button grayButton;                       // 試し読みなどのグレーボタン
        public View yellowButtonBase;                   // 黄色ボタンの親
        public StrikeThroughTextView yellowButtonText;  // 黄色ボタンのテキスト
        public TextView sellingPriceText;               // 割引販売価格
        public TextView dateText;                       // 新着日付
        public TextView iineText;                       // いいね数
        public TextView campaignText;                   // 無料キャンペーンまでの表示
        /**
         * Shows the genre or the periodic description, depending on the list type.
         */
        public TextView yellowLabel;
        public TextView topYellowLabel;
        public TextView grayLabel;                      // 漫画ジャンルなどのラベル
        public TextView explanationText;                // 雑誌の詳細説明文
        public ViewGroup stampBadge;                    // スタンプバッジ
        public ViewGroup newBookStampBadge;
        /**
         * Shown according to isReleaseDate in READING_BOOK_NEW, FREE_BOOK_RECOMMEND and
         * FREE_BOOK_NEW lists.
         */
        public ImageView newBadge;
        /**
         * Created once per row around its image view and reused on every bind.
         */
        public PicassoLoadingViewHoldCallback imageLoadingCallback;
        public View valuationBase;                      // 五段階評価全体
        public TextView grayLabelBottom;                // 作者・ジャンルラベルの表示場所下げ
        /**
         * Child of a RelativeLayout; getView aligns it to the top or centers it vertically on
         * phones.
         */
        public LinearLayout textLayout;

    }

    /**
     * Orders book entries by series_row, then by volume. A pair containing any non-BOOK entry
     * compares as equal, so such entries keep no defined place relative to the others.
     */
    public static class ItemBookVolumeComparator implements Serializable, Comparator {
        /**
         * When true, every comparison result is negated, so higher series rows and volumes sort
         * first.
         */
        private boolean descending;

        public ItemBookVolumeComparator(boolean descending) {
            this.descending = descending;
        }

        public int compare(Object obj1, Object obj2) {
            if ((((BookDTO) obj1).getType() != ItemType.BOOK) || (((BookDTO) obj2).getType() != ItemType.BOOK)) {
                return 0;
            }

            int result = 0;

            Book b1 = (((BookDTO) obj1).getBook());
            Book b2 = (((BookDTO) obj2).getBook());
            // The volume is compared only when the series rows are equal. For example, rows 1 and
            // 2 give -1; rows 3 and 3 with volumes 5 and 2 give 3, which becomes -3 when
            // descending.
            if ((result = b1.series_row - b2.series_row) == 0) {
                result = b1.volume - b2.volume;
            }

            return descending ? (-1) * result : result;
        }
    }
}
