/*
 * Lays out a horizontally paged row in which each page holds one book or product, with its cover,
 * title, a text line and a button. The page shows either rating stars with a campaign line or a
 * release date with the author, depending on setIsRating. setBooks sets the pager height and
 * installs the adapter. When there is at most one item, it also narrows the pager. getPageWidth
 * then sizes pages so that the next item peeks in from the edge. Clicks on the page or its button
 * go to itemViewClickListener, and no callback is made when no listener is set.
 */
package jp.quatenex.linemanga.android.ui;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import jp.linebd.lbdmanga.R;
import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.utils.DateFormatUtils;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;
import jp.quatenex.linemanga.android.utils.ThumbnailsUtil;
import jp.quatenex.linemanga.android.utils.Utils;
import jp.quatenex.linemanga.android.viewer.ui.epubview.AspectRatioImageView;

public class CustomHorizonWithBtnPager extends BaseItemPager<BookDTO> {

    private ArrayList<? extends BookDTO> books;
    /**
     * Read each time a page is built, so a change only affects pages created afterwards.
     */
    private boolean showRating;

    // Largest valuation count whose label has been seen to fit on a single line
    private static int maxValuationCount = 0;

    public CustomHorizonWithBtnPager(Context context) {
        super(context);
    }

    public final void setBooks(ArrayList<? extends BookDTO> books) {
        this.books = books;
        pager.getLayoutParams().height = getViewHeight();
        pager.setAdapter(new CustomHorizonPagerAdapter(context, books));

        // For zero or one item the pager is narrowed to the width one page would take. On tablets
        // that is two item widths, one gap and both side margins; on phones it is the screen width
        // minus itemStartX. getPageWidth returns 1 in the single-item case, so that page fills the
        // narrowed pager.
        if(this.books != null && this.books.size() <= 1) {
            float width;
            if (Utils.isTablet(context)) {
                width = (itemWidth * 2.0F) + pagerMargin + (sideMargin * 2.0F);
            } else {
                width = Utils.getScreenWidth(context) - itemStartX;
            }
            pager.getLayoutParams().width = (int)width;
        }
    }

    public void setIsRating(boolean isRating) {
        showRating = isRating;
    }

    @Override
    public void setTitle(String title) {
        header.setVisibility(View.VISIBLE);
        this.title.setText(title);
    }

    @Override
    protected int getViewHeight() {
        if (pager == null) {
            return 0;
        }
        if (Utils.isTablet(context)) {
            // Height is one column width times 1.60494. Columns are five with four gaps on
            // tablets, or three with two gaps on phones. Phone example: a 1080 px screen, no
            // padding and a 20 px margin give (1080 - 40) * 1.60494 / 3 = 556.38, truncated to
            // 556.
            return (int) ((Utils.getScreenWidth(context) - pager.getPaddingLeft() - pager.getPaddingRight() - pager.getPageMargin() * 4) * 1.60494 / 5);
        } else {
            return (int) ((Utils.getScreenWidth(context) - pager.getPaddingLeft() - pager.getPaddingRight() - pager.getPageMargin() * 2) * 1.60494 / 3);
        }
    }

    class CustomHorizonPagerAdapter extends BaseItemPagerAdapter<BookDTO> {

        public CustomHorizonPagerAdapter(Context context, ArrayList<? extends BookDTO> items) {
            super(context, items);
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            View v = inflater.inflate(R.layout.custom_horizon_with_btn_pager_item, container, false);

            int width;
            if (Utils.isTablet(context)) {
                int columnCount = 5;
                // Uses the same column arithmetic as getViewHeight, so the cover width and the row
                // height stay in proportion. With the phone numbers above, (1080 - 40) / 3 = 346
                // px by integer division.
                width = (Utils.getScreenWidth(context) - pager.getPaddingLeft() - pager.getPaddingRight() - pager.getPageMargin() * (columnCount - 1)) / columnCount;
            } else {
                int columnCount = 3;
                width = (Utils.getScreenWidth(context) - pager.getPaddingLeft() - pager.getPaddingRight() - pager.getPageMargin() * (columnCount - 1)) / columnCount;
            }
            AspectRatioLayout sizeLayout = (AspectRatioLayout) v.findViewById(jp.quatenex.linemanga.android.R.id.size_layout);
            sizeLayout.getLayoutParams().width = width;

            final AspectRatioImageView image = (AspectRatioImageView) v.findViewById(jp.quatenex.linemanga.android.R.id.image);
            ImageView newBadge = (ImageView) v.findViewById(jp.quatenex.linemanga.android.R.id.new_badge);
            TextView title = (TextView) v.findViewById(jp.quatenex.linemanga.android.R.id.title);
            RelativeLayout ratingArea = (RelativeLayout) v.findViewById(jp.quatenex.linemanga.android.R.id.rating_area);
            final RatingBar ratingBar = (RatingBar) v.findViewById(jp.quatenex.linemanga.android.R.id.ratingbar);
            final TextView valuationCount = (TextView) v.findViewById(jp.quatenex.linemanga.android.R.id.valuation_count);
            TextView text1 = (TextView) v.findViewById(jp.quatenex.linemanga.android.R.id.text1);
            TextView text2 = (TextView) v.findViewById(jp.quatenex.linemanga.android.R.id.text2);
            TextView text3 = (TextView) v.findViewById(jp.quatenex.linemanga.android.R.id.text3);
            Button button = (Button) v.findViewById(jp.quatenex.linemanga.android.R.id.read_btn);

            // Every page shows exactly one entry, matching getCount, which returns books.size().
            final BookDTO dto = books.get(position);
            String url;
            String backgroundColor;
            boolean isNoImage;
            String displayName;
            String authorName;
            Date permitStart = null;
            float floorValuation;
            final int count;
            // Book entries and product entries carry the same fields under different names. Each
            // branch fills the same locals; permitStart stays null for products.
            if (dto.getType() == ItemType.BOOK) {
                // A URL from the sized thumbnails is preferred, and the single thumbnail field is
                // used only when that comes back empty.
                url = ThumbnailsUtil.getImageUrl(dto.getBook().thumbnails, ThumbnailsUtil.ImageSizeType.MIDDLE);
                if (TextUtils.isEmpty(url)) {
                    url = dto.getBook().thumbnail;
                }
                if (dto.getBook().thumbnails != null) {
                    backgroundColor = dto.getBook().thumbnails.getBackgroundColor();
                } else {
                    backgroundColor = null;
                }

                // White is used as the loading background when no colour is given.
                if (TextUtils.isEmpty(backgroundColor)) {
                    backgroundColor = "#FFFFFF";
                }

                isNoImage = dto.getBook().isNoImage;
                displayName = dto.getBook().getDisplayName();
                authorName = dto.getBook().authorName;
                permitStart = dto.getBook().permitStart;
                floorValuation = dto.getBook().getFloorValuation();
                count = dto.getBook().valuationCount;
            } else {
                url =  ThumbnailsUtil.getImageUrl(dto.getProduct().thumbnails, ThumbnailsUtil.ImageSizeType.MIDDLE);
                if (TextUtils.isEmpty(url)) {
                    url = dto.getProduct().thumbnail;
                }
                if (dto.getProduct().thumbnails != null) {
                    backgroundColor = dto.getProduct().thumbnails.getBackgroundColor();
                } else {
                    backgroundColor = null;
                }
                if (TextUtils.isEmpty(backgroundColor)) {
                    backgroundColor = "#FFFFFF";
                }
                isNoImage = dto.getProduct().isNoImage;

                displayName = dto.getProduct().name;
                authorName = dto.getProduct().author_name;
                floorValuation = dto.getProduct().getFloorValuation();
                count = dto.getProduct().valuationCount;
            }

            // A no-image entry keeps the view visible but loads no URL, a usable URL is loaded
            // without fade, and an entry with neither hides the image.
            if (isNoImage) {
                image.setVisibility(View.VISIBLE);
                LineManga.getPicasso().load((String) null).into(image, null);
            } else if (!TextUtils.isEmpty(url)) {
                image.setVisibility(View.VISIBLE);
                LineManga.getPicasso().load(url).noFade().into(image, new PicassoLoadingViewHoldCallback(backgroundColor, image, (byte) 0));
            } else {
                image.setVisibility(View.GONE);
            }
            // The position suffix keeps names distinct when two pages share a cover URL. A null
            // url is concatenated as the text "null".
            ViewCompat.setTransitionName(image, url + "_" + String.valueOf(position));

            title.setText(displayName);
            
            if (showRating) {
                ratingArea.setVisibility(View.VISIBLE);
                ratingBar.setVisibility(View.VISIBLE);
                ratingBar.setRating(floorValuation);
                valuationCount.setText(context.getString(R.string.parentheses, Utils.formatNumber(count)));
                // A count no larger than one whose label already fit on one line is shown at once.
                // Otherwise the label is made INVISIBLE so it still takes space. After 100 ms its
                // line count is checked: a wrapped label is removed with GONE, and a label that
                // fits is shown and raises the shared threshold. Example: once 1,234 fits, a later
                // count of 900 shows immediately, while 5,000 waits for the check.
                if (maxValuationCount >= count) {
                    valuationCount.setVisibility(View.VISIBLE);
                } else {
                    valuationCount.setVisibility(View.INVISIBLE);
                    valuationCount.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (valuationCount.getLineCount() > 1) {
                                valuationCount.setVisibility(View.GONE);
                            } else {
                                valuationCount.setVisibility(View.VISIBLE);
                                maxValuationCount = Math.max(count, maxValuationCount);
                            }
                        }
                    }, 100);
                }
                Date date = DateFormatUtils.parse(dto.getProduct().campaignFinishedOn);
                String dateText = DateFormatUtils.formatMd(context, date);
                text1.setText(context.getString(R.string.free_until_date, dateText, String.valueOf(dto.getProduct().campaignBookCount)));
                text2.setVisibility(View.GONE);
                text3.setVisibility(View.GONE);
                // In rating mode the button and the page send the same onItemClick-style data,
                // with a null final argument.
                button.setText(context.getString(R.string.goto_series));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemViewClickListener != null) {
                            itemViewClickListener.onItemClick(position, contentsType, dto.getType(), dto, null);
                        }
                    }
                });
            } else {
                // The release date of the book goes in text1 and the author in text3; the rating
                // views are removed with GONE so they take no space.
                text1.setText(DateFormatUtils.formatYmdPermit(context, permitStart));

                ratingArea.setVisibility(View.GONE);
                ratingBar.setVisibility(View.GONE);
                valuationCount.setVisibility(View.GONE);
                text2.setVisibility(View.GONE);
                text3.setVisibility(View.VISIBLE);
                text3.setText(authorName);
                button.setText(context.getString(R.string.goto_detail));
                if (dto.getBook().isReleaseDate()) {
                    newBadge.setVisibility(View.VISIBLE);
                } else {
                    newBadge.setVisibility(View.GONE);
                }
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemViewClickListener != null) {
                            // The button's parent decides the callback: inside a RelativeLayout it
                            // reports the cover view along with the book, otherwise only the book.
                            if (v.getParent() instanceof RelativeLayout) {
                                itemViewClickListener.onBookImageClick(dto.getBook(), image);
                            } else {
                                itemViewClickListener.onBookClick(dto.getBook());
                            }
                        }
                    }
                });
            }

            // A tap anywhere on the page also passes the page view itself to onItemViewClick.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemViewClickListener != null) {
                        itemViewClickListener.onItemViewClick(position, contentsType, dto.getType(), dto, null, v);
                    }
                }
            });

            container.addView(v);
            return v;
        }

        @Override
        public int getCount() {
            if (CollectionUtils.isEmpty(books)) {
                return 0;
            }
            return books.size();
        }

        @Override
        public float getPageWidth(int position) {

            // A lone page takes the full pager width, which setBooks has already narrowed.
            if (getCount() == 1) {
                return 1.f;
            }

            if (Utils.isTablet(context)) {
                // The page fraction is two items plus one gap over the screen width less both side
                // margins.
                float viewWidthWithoutSideMargin = Utils.getScreenWidth(context) - 2 * sideMargin;
                float contentWidth = 2 * itemWidth + pagerMargin;
                return contentWidth / viewWidthWithoutSideMargin;
            } else {
                // The page fraction is (screen width - itemStartX) / screen width. With 1080 px
                // and itemStartX 200 that is 880 / 1080 ≈ 0.81, so about a fifth of the next page
                // shows.
                float viewWidth = Utils.getScreenWidth(context);
                float contentWidth = viewWidth - itemStartX;
                return contentWidth / viewWidth;
            }

        }

    }
}
