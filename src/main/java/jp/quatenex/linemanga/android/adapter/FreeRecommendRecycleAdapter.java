/*
 * Feeds a RecyclerView with product rows and a footer spacer, where view type 0 inflates a content
 * row and 1 inflates the footer. The constructor works out one button width, height and text size
 * from the screen width, choosing between a tablet and a phone formula, and every content bind
 * applies those sizes to both buttons. A bind reads the theme color and cover URL from the row's
 * Product, then loads the cover through Picasso with a ThumbnailCallback that resizes the image
 * once it arrives. Callers assign the public items list and clickListener directly, and button
 * clicks hand the bound Product to that listener.
 */
package jp.quatenex.linemanga.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;

import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.utils.CustomSpannableManager;
import jp.quatenex.linemanga.android.utils.PrefUtils;
import jp.quatenex.linemanga.android.utils.Utils;

public class FreeRecommendRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Each entry's viewType picks the row layout, and a null list shows zero rows. There is no
     * setter, so a caller that replaces this list has to notify the adapter itself.
     */
    public List<RecommendItem> items;

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Read at bind time, so a listener assigned after rows are bound reaches only rows bound
     * later.
     */
    public ClickListener clickListener;

    /**
     * Pixel sizes shared by both buttons of every row. They are computed once in the constructor,
     * so they follow the screen width at construction.
     */
    private float itemWidth;
    private float itemHeight;
    /**
     * Passed to Button.setTextSize(float), which reads it in sp. Dividing the pixel-based value by
     * density turns it back into a density-independent number.
     */
    private float textSize;

    public FreeRecommendRecycleAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        if (Utils.isTablet(context)) {
            float screenWidth = Utils.getScreenWidth(context);

            itemWidth = (screenWidth - context.getResources().getDimension(R.dimen.banner_view_pager_margin) * 2);
            // On a tablet, two pager margins and two side margins are removed from the screen
            // width, and the rest is split into thirds.
            itemWidth = (itemWidth - context.getResources().getDimension(R.dimen.common_side_margin) * 2) / 3f;

            // Tablet example: a screen 1536 px wide with density 2 gives a height of 1536*62/768 =
            // 124 px and a text size of 1536*15/(2*768) = 15.
            itemHeight = screenWidth * 62 / 768f;

            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            textSize = screenWidth * 15f / (metrics.density * 768);
        } else {
            float screenWidth = Utils.getScreenWidth(context);

            // Phone example: a screen 750 px wide gives a width of (750-36)*0.42 = 299.88 (299
            // once cast), a height of 750*40/375 = 80 and, at density 2, a text size of
            // 750*13/(2*375) = 13.
            itemWidth = (screenWidth - 36) * 0.42f;

            itemHeight = screenWidth * 40 / 375f;

            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            textSize = screenWidth * 13f / (metrics.density * 375);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A view type other than 0 or 1 falls through, and null is returned.
        RecyclerView.ViewHolder vh = null;
        View v;

        switch (viewType) {
            case 0: {
                v = mInflater.inflate(R.layout.free_recommend_list_item, parent, false);
                vh = new ContentViewHolder(v);
                break;
            }
            case 1: {
                v = mInflater.inflate(R.layout.footer_extra_space, parent, false);
                vh = new FooterViewHolder(v);
                break;
            }
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footer holders fail this check, so they are never bound.
        if (holder instanceof ContentViewHolder) {
            final ContentViewHolder contentViewHolder = (ContentViewHolder) holder;

            final Product product = items.get(position).product;
            // A row with no product returns before touching any view, so a recycled holder keeps
            // whatever the previous row showed.
            if (product == null) {
                return;
            }

            // A textColor of 0 means no theme color, which later sends both buttons back to their
            // default drawables.
            int textColor = 0;
            String coverURL = null;
            int backgroundColor = Color.TRANSPARENT;

            // Any exception, such as Color.parseColor rejecting a null or malformed string, keeps
            // the values assigned so far. For example, if textColor and coverURL are set and the
            // color string is bad, the cover still loads over a transparent background.
            try {
                textColor = product.getThemeColorMain(PrefUtils.getInstance(mContext).getBooleanPref("PREF_KEY_IS_DAY_NIGHT_MODE"));
                // The square periodic thumbnail wins whenever it is non-empty, and each cover
                // comes with its own background color field.
                if (TextUtils.isEmpty(product.thumbnailPeriodicSquare1)) {
                    coverURL = product.thumbnail;
                    backgroundColor = Color.parseColor(product.backgroundColor);
                } else {
                    coverURL = product.thumbnailPeriodicSquare1;
                    backgroundColor = Color.parseColor(product.thumbnailPeriodicSquare1BackgroundColor);
                }
            } catch (Exception ignored) {
            }

            if (contentViewHolder.thumbnail != null) {
                contentViewHolder.thumbnail.setBackgroundColor(backgroundColor);
                if (!TextUtils.isEmpty(coverURL)) {
                    // Only on tablets is the coverForTablet view handed to the callback, which
                    // makes it visible once the load succeeds.
                    LineManga.getPicasso().load(coverURL).into(contentViewHolder.thumbnail, new ThumbnailCallback(mContext, contentViewHolder.thumbnail, Utils.isTablet(mContext) ? contentViewHolder.coverForTablet : null));
                }
            }

            if (contentViewHolder.title != null) {
                if (Utils.isTablet(mContext)) {
                    contentViewHolder.title.setVisibility(View.VISIBLE);
                    contentViewHolder.title.setText(product.name);
                    contentViewHolder.title.setTextColor(textColor);
                } else {
                    contentViewHolder.title.setVisibility(View.GONE);
                }
            }

            if (contentViewHolder.detailContent != null) {
                CustomSpannableManager manager = new CustomSpannableManager();
                // Builds the detail line as the formatted iine count, the genre and the author,
                // separated by the spacer string resource.
                manager.appendText(Utils.formatNumber(product.iineCount));
                manager.appendText(mContext.getString(R.string.space_for_spannable));
                manager.appendText(product.genre_name);
                manager.appendText(mContext.getString(R.string.space_for_spannable));
                manager.appendText(product.author_name);
                contentViewHolder.detailContent.setText(manager.text);
            }

            if (contentViewHolder.description != null) {
                contentViewHolder.description.setText(product.explanation);
            }

            if (contentViewHolder.readFirstButton != null) {
                // Sizes are written straight into the existing layout params and take effect on
                // the button's next layout pass.
                contentViewHolder.readFirstButton.getLayoutParams().width = (int) itemWidth;
                contentViewHolder.readFirstButton.getLayoutParams().height = (int) itemHeight;
                contentViewHolder.readFirstButton.setTextSize(textSize);

                // A color value of 0 also equals Color.TRANSPARENT, so a fully transparent theme
                // color counts as unset here.
                if (textColor != 0) {
                    contentViewHolder.readFirstButton.setBackgroundColor(textColor);
                } else {
                    // Gets a fresh copy of the background captured when the holder was created, so
                    // a holder that showed a themed row gets its default look back.
                    contentViewHolder.readFirstButton.setBackgroundDrawable(newBackground(contentViewHolder.readFirstDefaultBackground));
                }

                if (clickListener != null) {
                    contentViewHolder.readFirstButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clickListener.onReadFirstClick(product);
                        }
                    });
                }
            }

            if (contentViewHolder.detailButton != null) {
                contentViewHolder.detailButton.getLayoutParams().width = (int) itemWidth;
                contentViewHolder.detailButton.getLayoutParams().height = (int) itemHeight;
                contentViewHolder.detailButton.setTextSize(textSize);

                if (textColor != 0) {
                    contentViewHolder.detailButton.setBackgroundColor(textColor);
                } else {
                    contentViewHolder.detailButton.setBackgroundDrawable(newBackground(contentViewHolder.detailDefaultBackground));
                }

                if (clickListener != null) {
                    contentViewHolder.detailButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clickListener.onDetailClick(product);
                        }
                    });
                }
            }

            if (contentViewHolder.contentLayout != null) {
                contentViewHolder.contentLayout.setBackgroundColor(Utils.isTablet(mContext) ? mContext.getResources().getColor(R.color.background) : Color.TRANSPARENT);
            }
        }
    }

    /**
     * Builds a new Drawable from the saved state each time, so buttons never share one drawable
     * instance. A null state gives a null background.
     */
    private static Drawable newBackground(Drawable.ConstantState state) {
        return state == null ? null : state.newDrawable();
    }

    @Override
    public int getItemViewType(int position) {
        // With no list, this falls back to the base class type (0), although getItemCount reports
        // no rows then anyway.
        if (items == null)
            return super.getItemViewType(position);

        return items.get(position).viewType;
    }

    @Override
    public int getItemCount() {
        if (items == null)
            return 0;

        return items.size();
    }

    /**
     * Picasso callback for one cover. It holds the target image, an optional view to reveal and
     * the context used to read the screen width.
     */
    static class ThumbnailCallback implements Callback {
        private ImageView image;
        private View container;
        private Context context;

        ThumbnailCallback(Context context, ImageView image, View container) {
            this.context = context;
            this.image = image;
            this.container = container;
        }

        @Override
        public final void onSuccess() {
            image.setBackgroundColor(Color.TRANSPARENT);
            Drawable drawable = image.getDrawable();
            float imgHeight;
            // A missing or zero-width drawable skips resizing, which avoids dividing by zero, and
            // the container then stays as it was.
            if (drawable != null && drawable.getIntrinsicWidth() > 0) {
                imgHeight = (Utils.getScreenWidth(context) * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
                image.getLayoutParams().width = Utils.getScreenWidth(context);
                image.getLayoutParams().height = (int) imgHeight;
                image.postInvalidate();

                if (container != null) {
                    container.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public final void onError() {
            image.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Looks up every child once, using ids from the jp.quatenex R class. Any child may be missing
     * from the layout, and each use in onBindViewHolder checks for null.
     */
    class ContentViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final Button detailButton;
        final Button readFirstButton;
        final Drawable.ConstantState detailDefaultBackground;
        final Drawable.ConstantState readFirstDefaultBackground;
        final TextView title;
        final TextView detailContent;
        final TextView description;
        final View coverForTablet;
        final View contentLayout;

        ContentViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(jp.quatenex.linemanga.android.R.id.thumbnail);
            detailButton = (Button) view.findViewById(jp.quatenex.linemanga.android.R.id.btn_detail);
            readFirstButton = (Button) view.findViewById(jp.quatenex.linemanga.android.R.id.btn_read_first);
            // The default backgrounds are captured here, before any bind can replace them with a
            // theme color.
            detailDefaultBackground = detailButton != null && detailButton.getBackground() != null ? detailButton.getBackground().getConstantState() : null;
            readFirstDefaultBackground = readFirstButton != null && readFirstButton.getBackground() != null ? readFirstButton.getBackground().getConstantState() : null;
            title = (TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.title);
            detailContent = (TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.detail_content);
            description = (TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.description_content);
            coverForTablet = view.findViewById(jp.quatenex.linemanga.android.R.id.cover_for_tablet);
            contentLayout = view.findViewById(jp.quatenex.linemanga.android.R.id.content_layout);
        }
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {
        FooterViewHolder(View view) {
            super(view);
        }
    }

    /**
     * One list entry. viewType 0 needs a product for the content row, while the footer row (1)
     * never reads it.
     */
    public class RecommendItem {
        final Product product;
        public final int viewType;

        public RecommendItem(int viewType, Product product) {
            this.viewType = viewType;
            this.product = product;
        }
    }

    /**
     * Both callbacks receive the Product of the row whose button was clicked.
     */
    public interface ClickListener {
        void onDetailClick(Product product);
        void onReadFirstClick(Product product);
    }

}
