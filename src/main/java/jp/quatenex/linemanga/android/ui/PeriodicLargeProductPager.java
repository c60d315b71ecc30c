/*
 * A horizontal pager of large cards for BookDTO items, built on BaseItemPager, which supplies
 * contentWidth, itemWidth, pager, header and the click listener. The constructor derives the card
 * width and image height once. setItems sizes the pager, applies the background and dividers,
 * decides touch pass-through and installs the adapter. The adapter's instantiateItem inflates one
 * card per position from either an indies product or a regular product. The divider flags are read
 * inside setItems, so set them before calling it.
 */
package jp.quatenex.linemanga.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.IndiesProduct;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;
import jp.quatenex.linemanga.android.utils.Utils;

public class PeriodicLargeProductPager extends BaseItemPager<BookDTO> {

    /**
     * Card width in pixels. On tablets it is (contentWidth − itemWidth) / 2 − pagerMargin, e.g.
     * (1200 − 200) / 2 − 20 = 480; on phones it is the screen width minus sideMargin and
     * itemStartX.
     */
    private float largeItemWidth;

    /**
     * Kept at 0.6423 of the card width, e.g. 480 → about 308.3.
     */
    private float imageHeight;

    private boolean showTopDivider;
    private boolean showBottomDivider;

    public PeriodicLargeProductPager(Context context) {
        super(context);
        if (Utils.isTablet(context)) {
            largeItemWidth = contentWidth - itemWidth;
            largeItemWidth /= 2;
            largeItemWidth -= pagerMargin;
        } else {
            largeItemWidth = Utils.getScreenWidth(context) - sideMargin - itemStartX;
        }

        imageHeight = largeItemWidth * 0.6423f;
    }

    public final void setItems(ArrayList<? extends BookDTO> items) {
        // The height is fixed before the adapter is set, so every page shares the same
        // image-plus-text height.
        pager.getLayoutParams().height = getViewHeight();

        setBackgroundColor(getResources().getColor(R.color.card_periodic_item_bg));

        if (header != null) {
            header.setBackgroundColor(Color.TRANSPARENT);
        }

        setBottomDividerVisible(showBottomDivider);
        setTopDividerVisible(showTopDivider);

        // A page holds 2 cards on phones and 3 on tablets; pass-through is on only when the item
        // count reaches that, e.g. 2 items on a tablet gives false.
        int pageSize = 2;
        if (Utils.isTablet(getContext())) {
            pageSize = 3;
        }
        touchPassThrough = items.size() >= pageSize ? true : false;

        PeriodicLargeProductAdapter adapter = new PeriodicLargeProductAdapter(context, items);
        pager.setAdapter(adapter);
    }

    @Override
    protected int getViewHeight() {
        // The image height is truncated before the content dimension is added, e.g. 308 + content
        // height.
        return (int) imageHeight + ((int) getResources().getDimension(R.dimen.large_periodic_item_content_height));
    }

    public void setShowTopDivider(boolean showTopDivider) {
        this.showTopDivider = showTopDivider;
    }

    public void setShowBottomDivider(boolean show) {
        this.showBottomDivider = show;
    }

    class PeriodicLargeProductAdapter extends BaseItemPagerAdapter<BookDTO> {

        public PeriodicLargeProductAdapter(Context context, ArrayList<? extends BookDTO> items) {
            super(context, items);
        }

        @Override
        public float getPageWidth(int position) {
            // The pager sizes each page as this fraction of its width, e.g. 480 / 1200 = 0.4, so
            // several cards show at once.
            return largeItemWidth / contentWidth;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View itemView = inflater.inflate(R.layout.periodic_large_product_gridview_item, container, false);

            final BookDTO book = items.get(position);

            // These values stay null for item types other than the two handled below.
            String imageUrl = null, color = null, title = null, likeCount = null, description = null;
            String commentCount = null;

            if (ItemType.INDIES_PRODUCT.equals(book.getType())) {
                IndiesProduct indiesProduct = book.getIndiesProduct();

                imageUrl = indiesProduct.getThumbnail();
                color = indiesProduct.getBackgroundColor();
                title = indiesProduct.getName();
                likeCount = Utils.formatNumber(indiesProduct.getIineCount());
                commentCount = String.valueOf(indiesProduct.getCommentCount());
                description = indiesProduct.getExplanation();

            } else if (ItemType.PRODUCT.equals(book.getType())) {
                Product product = book.getProduct();

                // Products use the landscape periodic thumbnail and its matching background color.
                imageUrl = product.thumbnailPeriodicLandscape1;
                color = product.thumbnailPeriodicLandscape1BackgroundColor;
                title = product.name;
                likeCount = Utils.formatNumber(product.iineCount);
                commentCount = String.valueOf(product.commentCount);
                description = product.explanation;
            }

            ImageView image = (ImageView)itemView.findViewById(jp.quatenex.linemanga.android.R.id.image);

            View sizeLayout = itemView.findViewById(jp.quatenex.linemanga.android.R.id.size_layout);
            // Fixing the inner layout width to largeItemWidth keeps the card the same width as its
            // page.
            sizeLayout.getLayoutParams().width = (int) largeItemWidth;

            if (!TextUtils.isEmpty(imageUrl)) {
                // The image is only loaded for a non-empty URL; the item's color, or "#FFFFFF"
                // when it has none, is passed to the callback together with the image view.
                LineManga.getPicasso().load(imageUrl).into(image, new PicassoLoadingViewHoldCallback(color == null ? "#FFFFFF" : color, image));
            }

            ((TextView) itemView.findViewById(jp.quatenex.linemanga.android.R.id.title)).setText(title);
            ((TextView) itemView.findViewById(jp.quatenex.linemanga.android.R.id.like)).setText(String.valueOf(likeCount));
            ((TextView) itemView.findViewById(jp.quatenex.linemanga.android.R.id.like)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_heart_large_on, 0, 0, 0);
            ((TextView) itemView.findViewById(jp.quatenex.linemanga.android.R.id.comment)).setText(String.valueOf(commentCount));
            ((TextView) itemView.findViewById(jp.quatenex.linemanga.android.R.id.description)).setText(description);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemViewClickListener != null) {
                        // The listener is checked at click time, so it may be set after the page
                        // is built; the call reports the position, the base class's contentsType
                        // and additionalId, and the item.
                        itemViewClickListener.onItemClick(position, contentsType, book.getType(), book, additionalId);
                    }
                }
            });

            // Per the ViewPager contract, the page is added to the container and returned as its
            // key.
            container.addView(itemView);
            return itemView;
        }
    }

}
