/*
 * Shows book items in a horizontal pager in which each page is a vertical stack of up to
 * itemsPerPage rows. setItems sizes the pager through getViewHeight and gives the list to
 * MultiLineAdapter, which builds each page from a run of `columns` consecutive items. In banner
 * mode the first row of every page is a wide banner image, and its "new" badge is moved down after
 * the bitmap loads. Other rows show a title and thumbnail, and itemViewFlag bits add descriptions,
 * a like count with chapter, and a rank. All sizes come from itemWidth, contentWidth and
 * pagerMargin of BaseItemPager. itemViewFlag and isShowNewBadge are read each time a page is
 * built, so pages already built keep the values in force when they were created.
 */
package jp.quatenex.linemanga.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.linebd.lbdmanga.R;
import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.IndiesProduct;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;
import jp.quatenex.linemanga.android.utils.Utils;

/**
 * Horizontal pager whose pages each stack up to itemsPerPage items vertically; in banner mode the
 * first item of each page is shown as a wide banner.
 */
public class MultiLinePager extends BaseItemPager<BookDTO> {

    /**
     * Rows per page. setItems lowers it to the result count when fewer items arrive, and the
     * lowered value stays for later calls. It sets both the pager height and the adapter's column
     * count.
     */
    private int itemsPerPage;
    /**
     * Width of an ordinary row's image area, copied from itemWidth in setup.
     */
    private float rowWidth;
    /**
     * Height of an ordinary row, 0.63 of itemWidth; for example itemWidth 200 gives 126. On
     * tablets a value under 140 also makes instantiateItem tighten the text padding.
     */
    private float itemHeight;
    /**
     * Bit field read for each ordinary row: bit 1 shows the descriptions, bit 2 the like count and
     * chapter area, bit 4 the rank label.
     */
    private int itemViewFlag;

    private boolean bannerMode;
    /**
     * Stays 0 outside banner mode, as bannerHeight does.
     */
    private float bannerWidth;
    float bannerHeight;
    private boolean isTablet;

    /**
     * Shows a "new" badge only when this is true and the product's is_new is true. It applies to
     * banner rows and ordinary rows alike.
     */
    boolean isShowNewBadge;

    public MultiLinePager(Context context, int columnCount) {
        super(context);
        setup(context, columnCount, false);
    }

    /**
     * Any call to this overload turns banner mode on; the byte argument only selects the overload
     * and is not read.
     */
    public MultiLinePager(Context context, int columnCount, byte isBannerMode) {
        super(context);

        setup(context, columnCount, true);
    }

    public void setIsShowNewBadge(boolean flag) {
        isShowNewBadge = flag;
    }

    /**
     * Runs after super(context), so it relies on itemWidth, contentWidth and pagerMargin already
     * being set by BaseItemPager. Example: a phone with contentWidth 1080 gets bannerWidth 1080
     * and bannerHeight 545.4. A tablet with contentWidth 1600 and pagerMargin 40 gets (1600-40)/2
     * = 780 and 393.9.
     */
    private void setup(Context context, int columnCount, boolean isBannerMode) {
        itemsPerPage = columnCount;
        bannerMode = isBannerMode;
        isTablet = Utils.isTablet(context);

        rowWidth = itemWidth;
        itemHeight = itemWidth * 0.63f;

        if (isBannerMode) {
            if (Utils.isTablet(context)) {
                bannerWidth = (contentWidth - pagerMargin) / 2.0f;
            } else {
                bannerWidth = contentWidth;
            }

            bannerHeight = bannerWidth * 0.505f;
        }
    }

    /**
     * A null or empty list, or a non-positive itemsPerPage, returns early and leaves the current
     * adapter in place. Example: itemsPerPage 3 with 2 results lowers itemsPerPage to 2 before the
     * height is computed.
     */
    final public void setItems(ArrayList<? extends BookDTO> results) {
        if (CollectionUtils.isEmpty(results) || itemsPerPage <= 0) {
            return;
        }

        if (results.size() < itemsPerPage) {
            itemsPerPage = results.size();
        }

        int pageCnt = 1;
        if (Utils.isTablet(getContext())) {
            pageCnt = 2;
        }
        // On phones pageCnt-1 is 0, so any non-empty list sets touchPassThrough. On a tablet with
        // 3 rows per page it takes 4 or more items.
        touchPassThrough = results.size() > (pageCnt - 1) * itemsPerPage;

        // Height is taken after itemsPerPage may have been lowered above, so the pager matches the
        // rows actually drawn.
        pager.getLayoutParams().height = getViewHeight();
        pager.setAdapter(new MultiLineAdapter(context, results, itemsPerPage));
    }

    public void setItemViewFlag(int flag) {
        itemViewFlag = flag;
    }

    /**
     * The gap between rows is a dimension resource. Banner example: bannerHeight 545.4, itemHeight
     * 126, margin 10 and 3 rows give 545 + 126*2 + 10*2 = 817. The compound += truncates the sum
     * back to int. Without banners the same values give 126*3 + 10*2 = 398.
     */
    @Override
    protected int getViewHeight() {
        int margin = (int) getResources().getDimension(R.dimen.multi_line_listview_item_line_margin);

        if (bannerMode) {
            int h = (int) bannerHeight;

            if (itemsPerPage > 1) {
                h += itemHeight * (itemsPerPage - 1) + margin * (itemsPerPage - 1);
            }
            return h;
        } else {
            return (int) (itemHeight * itemsPerPage + margin * (itemsPerPage - 1));
        }
    }

    /**
     * columns is fixed when the adapter is built, so later changes to itemsPerPage do not reach an
     * existing adapter.
     */
    class MultiLineAdapter extends BaseItemPagerAdapter<BookDTO> {

        /**
         * Items per page for this adapter; it drives both the item slicing and getCount.
         */
        private int columns;

        private MultiLineAdapter(Context context, ArrayList<? extends BookDTO> items,
                                 int columnCount) {
            super(context, items);
            columns = columnCount;
        }

        /**
         * Builds one page from slots j = 0..columns-1, with item index columns*position + j. For
         * example, columns 3 and position 2 use items 6, 7 and 8. Slots past the end of the list
         * add no view, so the last page can be shorter than the others.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View view;
            Product product;
            IndiesProduct indieProduct;
            LinearLayout baseView = (LinearLayout) inflater.inflate(R.layout.multi_line_gridview_item_base, container, false);

            for (int j = 0; j < columns; j++) {

                // バナーモードでは先頭をバナーとして表示
                if (j == 0 && bannerMode) {

                    final int index = columns * position + j;

                    if (index > items.size() - 1) {
                        view = null;
                    } else {
                        final BookDTO item = items.get(index);

                        String imageUrl = null;
                        String backgroundColor = null;
                        boolean isNew = false;

                        // Products prefer the landscape thumbnail and its own background color,
                        // falling back to the plain thumbnail and color when those are empty.
                        // Indies items use their single thumbnail. Any other type leaves the URL
                        // and color null, so it gets a white, imageless banner.
                        if (item.getType() == ItemType.PRODUCT) {
                            product = item.getProduct();
                            imageUrl = TextUtils.isEmpty(product.thumbnailPeriodicLandscape5) ? product.thumbnail : product.thumbnailPeriodicLandscape5;
                            backgroundColor = TextUtils.isEmpty(product.thumbnailPeriodicLandscape5BackgroundColor) ? product.backgroundColor : product.thumbnailPeriodicLandscape5BackgroundColor;
                            isNew = product.is_new;

                        } else if (item.getType() == ItemType.INDIES_PRODUCT) {
                            indieProduct = item.getIndiesProduct();
                            imageUrl = indieProduct.getThumbnail();
                            backgroundColor = indieProduct.getBackgroundColor();
                        }

                        view = inflater.inflate(R.layout.common_banner_item, baseView, false);
                        view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

                        ImageView bannerImage = (ImageView) view.findViewById(jp.quatenex.linemanga.android.R.id.banner_image);
                        final View newBadge = view.findViewById(jp.quatenex.linemanga.android.R.id.new_badge);
                        AspectRatioLayout sizeLayout = (AspectRatioLayout) view.findViewById(jp.quatenex.linemanga.android.R.id.size_layout);

                        sizeLayout.getLayoutParams().width = (int) bannerWidth;
                        sizeLayout.getLayoutParams().height = (int) bannerHeight;
                        // With no image URL, the banner is just a solid fill of the item color, or
                        // white when the color is null or empty.
                        if (TextUtils.isEmpty(imageUrl)) {
                            backgroundColor = TextUtils.isEmpty(backgroundColor) ? "#FFFFFF" : backgroundColor;
                            bannerImage.setBackgroundColor(Color.parseColor(backgroundColor));
                        } else {

                            // Only a null color is replaced here; an empty string is passed to the
                            // callback as it is.
                            backgroundColor = backgroundColor == null ? "#FFFFFF" : backgroundColor;

                            BitmapPicassoLoadingViewHoldCallback callback = new BitmapPicassoLoadingViewHoldCallback(backgroundColor, bannerImage);
                            // isNew is reassigned above, so the anonymous listener needs this
                            // final copy to read it.
                            final boolean flg = isNew;
                            callback.listener = new BitmapPicassoLoadingInterface() {
                                @Override
                                public void onBitmapLoaded(ImageView nImageView) {

                                    if (flg && isShowNewBadge) {
                                        // Any exception thrown while adjusting leaves the badge at
                                        // its layout position. One example is the drawable not
                                        // being a BitmapDrawable.
                                        try {

                                            if (nImageView == null) {
                                                return;
                                            }

                                            // ここから「new」バッジ位置調整
                                            Bitmap bitmap = ((BitmapDrawable) nImageView.getDrawable()).getBitmap();
                                            if (bitmap == null) {
                                                return;
                                            }

                                            // Scans the bitmap's left column down its top half for
                                            // the first pixel with non-zero alpha. cwA ends as
                                            // that row index, or 0 when none is found or the first
                                            // row is already opaque. In either of those cases the
                                            // badge is not moved.
                                            int cwA = 0;
                                            for (int i = 0; i < bitmap.getHeight() / 2; i++) {
                                                cwA = Color.alpha(bitmap.getPixel(0, i));
                                                if (cwA != 0) {
                                                    cwA = i;
                                                    break;
                                                }
                                            }

                                            if (newBadge != null && cwA > 0) {
                                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) newBadge.getLayoutParams();
                                                float ratio;
                                                // Converts bitmap rows to banner view pixels.
                                                // Example: a 400-row bitmap in a 545.4-high banner
                                                // gives ratio 1.3635. A first opaque row of 20
                                                // becomes (20-1)*1.3635 = 25.9, and the int compound
                                                // *= truncates it to a top margin of 25.
                                                if (bitmap.getHeight() != 0) {
                                                    ratio = bannerHeight / bitmap.getHeight();
                                                } else {
                                                    ratio = 1f;
                                                }
                                                cwA -= 1;
                                                cwA *= ratio;
                                                layoutParams.setMargins(layoutParams.leftMargin, cwA, layoutParams.rightMargin, layoutParams.bottomMargin);
                                            }

                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            };

                            LineManga.getPicasso().load(imageUrl).into(bannerImage, callback);
                        }

                        // Visibility is decided right away from the item data; the load callback
                        // only shifts the badge's position later.
                        if (isNew && isShowNewBadge) {
                            newBadge.setVisibility(View.VISIBLE);
                        } else {
                            newBadge.setVisibility(View.GONE);
                        }

                        // Only the banner image is clickable, and the listener receives a null
                        // item type for banners.
                        bannerImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (itemViewClickListener != null) {
                                    itemViewClickListener.onItemClick(index, contentsType, null, item, null);
                                }
                            }
                        });
                    }

                    if (view != null) {
                        baseView.addView(view);
                    }

                } else {

                    final int index = columns * position + j;

                    if (index > items.size() - 1) {
                        view = null;
                    } else {
                        final BookDTO item = items.get(index);
                        // The row is inflated and added even when the item is null or of another
                        // type. In that case it keeps its inflated defaults but still fills its
                        // slot.
                        view = inflater.inflate(R.layout.multi_line_gridview_single_item, baseView, false);
                        // 作品・インディーズ作品以外は内容を設定しない
                        if (item != null && (item.getType() == ItemType.PRODUCT || item.getType() == ItemType.INDIES_PRODUCT)) {

                            String title = null;
                            String imageUrl = null;
                            String description1 = null;
                            String description2 = null;
                            String chapterTitle = null;
                            String backgroundColor = null;
                            int iineCount = 0;
                            boolean smallLayout = false;
                            boolean isNew = false;

                            if (item.getType() == ItemType.PRODUCT) {

                                Product product2s = item.getProduct();
                                title = product2s.name;
                                imageUrl = product2s.thumbnail;
                                description1 = product2s.caption;
                                backgroundColor = product2s.backgroundColor;
                                smallLayout = isTablet;
                                iineCount = product2s.iineCount;
                                // The episode label uses last_volume + 1; for example last_volume
                                // 4 shows episode 5, followed by the book name.
                                chapterTitle = context.getString(R.string.episode_no, String.valueOf(product2s.last_volume + 1)) + " " + product2s.bookName;
                                isNew = product2s.is_new;

                            } else if (item.getType() == ItemType.INDIES_PRODUCT) {

                                indieProduct = item.getIndiesProduct();
                                title = indieProduct.getName();
                                imageUrl = indieProduct.getThumbnail();
                                backgroundColor = indieProduct.getBackgroundColor();
                                // Tablets put genre and author into separate text views. Phones
                                // join them on one line with a spacer string.
                                if (isTablet) {
                                    description1 = indieProduct.getGenreName();
                                    description2 = indieProduct.getAuthorName();
                                } else {
                                    description1 = indieProduct.getGenreName()
                                            + context.getString(R.string.space_for_spannable)
                                            + indieProduct.getAuthorName();
                                }
                                iineCount = indieProduct.getIineCount();
                            }

                            TextView titleTextView = (TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.title);
                            titleTextView.setText(title);

                            // 幅調整
                            View sizeLayout = view.findViewById(jp.quatenex.linemanga.android.R.id.size_layout);
                            sizeLayout.getLayoutParams().width = (int) rowWidth;

                            // With no image URL the image view keeps its inflated state and no
                            // load is started.
                            if (!TextUtils.isEmpty(imageUrl)) {
                                ImageView imageImageView = (ImageView) view.findViewById(jp.quatenex.linemanga.android.R.id.image);

                                backgroundColor = backgroundColor == null ? "#FFFFFF" : backgroundColor;

                                PicassoLoadingViewHoldCallback callback = new PicassoLoadingViewHoldCallback(backgroundColor, imageImageView);

                                LineManga.getPicasso()
                                        .load(imageUrl)
                                        .into(imageImageView, callback);
                            }

                            TextView description1TextView = (TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.description_1);
                            TextView description2TextView = (TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.description_2);
                            // Both descriptions start hidden and are shown only when bit 1 is set
                            // and the text is non-empty.
                            description1TextView.setVisibility(View.GONE);
                            description2TextView.setVisibility(View.GONE);

                            View newBadge = view.findViewById(jp.quatenex.linemanga.android.R.id.new_badge);
                            if (isNew && isShowNewBadge) {
                                newBadge.setVisibility(View.VISIBLE);
                            } else {
                                newBadge.setVisibility(View.GONE);
                            }

                            if ((itemViewFlag & 1) != 0) {
                                if (!TextUtils.isEmpty(description1)) {
                                    description1TextView.setText(description1);
                                    description1TextView.setVisibility(View.VISIBLE);

                                    if (smallLayout) {
                                        description1TextView.setSingleLine(false);
                                        description1TextView.setMaxLines(2);
                                    }
                                }

                                if (!TextUtils.isEmpty(description2)) {
                                    description2TextView.setText(description2);
                                    description2TextView.setVisibility(View.VISIBLE);
                                }
                            }

                            View chapterArea = view.findViewById(jp.quatenex.linemanga.android.R.id.chapter_area);
                            // On tablets the chapter title goes into description_1, replacing any
                            // description set above and showing it even when bit 1 is clear.
                            if ((itemViewFlag & 2) != 0) {
                                TextView like = (TextView) chapterArea.findViewById(jp.quatenex.linemanga.android.R.id.like);
                                like.setText(Utils.formatNumber(iineCount));

                                if (!TextUtils.isEmpty(chapterTitle)) {
                                    TextView chapterTitleTextView = (TextView) chapterArea.findViewById(jp.quatenex.linemanga.android.R.id.chapter_title);
                                    if (isTablet) {
                                        description1TextView.setText(chapterTitle);
                                        description1TextView.setVisibility(View.VISIBLE);
                                        chapterTitleTextView.setVisibility(View.GONE);
                                    } else {
                                        chapterTitleTextView.setText(chapterTitle);
                                        chapterTitleTextView.setVisibility(View.VISIBLE);
                                    }
                                }
                                chapterArea.setVisibility(View.VISIBLE);
                            } else {
                                chapterArea.setVisibility(View.GONE);
                            }

                            TextView rankView = (TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.rank);

                            if ((itemViewFlag & 4) != 0) {
                                // The rank comes from the absolute index, not the slot on the
                                // page. Index 2 gives rank 3 with ranking_before_4, and index 3
                                // gives rank 4 with ranking_after_4.
                                int rank = index + 1;
                                rankView.setBackgroundColor(rank > 3 ? getResources().getColor(R.color.ranking_after_4) : getResources().getColor(R.color.ranking_before_4));
                                rankView.setText(String.valueOf(rank));
                                rankView.setVisibility(View.VISIBLE);
                            } else {
                                rankView.setVisibility(View.GONE);
                            }

                            // タブレットで小さい場合は余白を詰める
                            if (isTablet && itemHeight < 140) {
                                int smallMargin = (int) context.getResources().getDimension(R.dimen.multi_line_listview_item_text_margin_small);
                                description1TextView.setPadding(0, smallMargin, 0, 0);
                                description1TextView.setLineSpacing(0.0f, 1.1f);

                                description2TextView.setPadding(0, smallMargin, 0, 0);
                                description2TextView.setLineSpacing(0.0f, 1.1f);

                                chapterArea.setPadding(0, smallMargin, 0, 0);
                            }

                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (itemViewClickListener != null) {
                                        itemViewClickListener.onItemClick(index, contentsType, item.getType(), item, null);
                                    }
                                }
                            });
                        }
                    }

                    // In banner mode slot 0 is the banner, so every ordinary row keeps its layout
                    // padding there.
                    if (view != null) {
                        // 1行目は上パディングなし
                        if (j == 0) {
                            view.setPadding(0, 0, 0, 0);
                        }
                        baseView.addView(view);
                    }
                }
            }

            // PagerAdapter needs the page attached to the container, and the returned view is the
            // key for that position.
            container.addView(baseView);

            return baseView;
        }

        @Override
        public float getPageWidth(int position) {
            float weight = 1f;
            float pageWidth;

            if (Utils.isTablet(context)) {

                if (bannerMode) {
                    pageWidth = bannerWidth;
                } else {
                    pageWidth = contentWidth - (itemWidth + pagerMargin);
                    pageWidth = pageWidth / 2;
                }

                weight = pageWidth / contentWidth;
            } else {
                return super.getPageWidth(position);
            }
            return weight;
        }

        @Override
        public int getCount() {
            if (CollectionUtils.isEmpty(items)) {
                return super.getCount();
            }

            int mod = items.size() % columns;
            mod = (mod == 0) ? 0 : 1;

            return items.size() / columns + mod;
        }

        /**
         * Runs the base success handling first, then reports the loaded image view to the listener
         * so the badge can be placed against the drawn bitmap.
         */
        class BitmapPicassoLoadingViewHoldCallback extends PicassoLoadingViewHoldCallback {

            BitmapPicassoLoadingInterface listener;

            public BitmapPicassoLoadingViewHoldCallback(String backgroundColor, ImageView nImageView) {
                super(backgroundColor, nImageView);
            }

            @Override
            public final void onError() {
                super.onError();
            }

            @Override
            public final void onSuccess() {
                super.onSuccess();

                if (listener != null) {
                    listener.onBitmapLoaded(imageView);
                }
            }
        }
    }

    interface BitmapPicassoLoadingInterface {
        public void onBitmapLoaded(ImageView imageView);
    }
}
