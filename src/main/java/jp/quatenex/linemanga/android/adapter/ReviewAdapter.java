/*
 * Binds Review items into list rows, with one header row marked by an id of -1 and a review row
 * for every other item. getView inflates the right layout on first use and caches its child views
 * in a ViewHolder stored as the view's tag. It then fills in the rating, optional date, nickname,
 * comment, delete or report button, thumbnail, best icon and like count. getItemViewType and
 * getViewTypeCount keep header and review views in separate recycling pools, so a recycled view
 * always carries the holder built for its own kind.
 */
package jp.quatenex.linemanga.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.data.Review;
import jp.quatenex.linemanga.android.ui.ImageMaskedImageView;
import jp.quatenex.linemanga.android.utils.DateFormatUtils;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;
import jp.quatenex.linemanga.android.utils.Utils;

public class ReviewAdapter extends BaseArrayAdapter<Review> {
    /**
     * Bit field read in getView; bit value 1 caps the comment at three lines with a trailing
     * ellipsis. It is fixed at construction, so the cap applies the same way to every row,
     * recycled or not.
     */
    private int flags;
    /**
     * Layout inflated for review rows only; the header always uses review_list_header_item.
     */
    private int layoutResId;
    /**
     * When true, rows whose layout has a date view show the creation time; when false that view is
     * hidden. It is read at bind time, so a change shows up the next time each row is bound.
     */
    public boolean showDate;
    public List<Review> reviews = new ArrayList();

    public ReviewAdapter(Context context) {
        this(context, (byte) 0);
    }

    /**
     * The one-argument constructor lands here, giving the review_all_item layout with no flags.
     */
    private ReviewAdapter(Context context, byte b) {
        this(context, R.layout.review_all_item, 0);
    }

    public ReviewAdapter(Context context, int layoutResId, int flags) {
        // Resource id 0 is passed because getView inflates its own layouts and never uses
        // ArrayAdapter's default view creation; the list starts empty.
        super(context, 0, new ArrayList());
        this.layoutResId = layoutResId;
        this.flags = flags;
    }

    public View getView(final int position, View view, final ViewGroup viewGroup) {
        final Review review = getItem(position);
        ViewHolder viewHolder;
        // Hides the separator under the final row: with 5 items only position 4 is last.
        boolean isLast = position == getCount() - 1;
        // an item with id -1 is the list header
        boolean isHeader = review.id == -1;
        // New views get a fresh holder; a header's holder keeps every field null, since header
        // rows are never bound.
        if (view == null) {
            viewHolder = new ViewHolder();
            LayoutInflater from = LayoutInflater.from(getContext());
            if (isHeader) {
                view = from.inflate(R.layout.review_list_header_item, viewGroup, false);
            } else {
                view = from.inflate(this.layoutResId, viewGroup, false);
                // Lookups run once per inflated view. dateView, deleteButton and reportButton may
                // be null when layoutResId lacks them, and the bind code checks for that; the
                // other views are used without a check.
                viewHolder.ratingBar = (RatingBar) view.findViewById(jp.quatenex.linemanga.android.R.id.rating);
                viewHolder.dateView = (TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.date);
                viewHolder.nicknameView = (TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.nickname);
                viewHolder.commentView = (TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.comment);
                viewHolder.bottomSeparator = view.findViewById(jp.quatenex.linemanga.android.R.id.bottom_sep);
                viewHolder.deleteButton = (TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.delete);
                viewHolder.reportButton = (TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.report);
                viewHolder.thumbnailView = (ImageMaskedImageView) view.findViewById(jp.quatenex.linemanga.android.R.id.thumbnail);
                viewHolder.progressBar = (ProgressBar) view.findViewById(jp.quatenex.linemanga.android.R.id.image_progress);
                viewHolder.iineCountView = (TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.iine_count);
                // The callback wraps this row's progress bar so a Picasso load can toggle it; it
                // stays in the holder and is reused with the view.
                viewHolder.imageLoadCallback = new PicassoLoadingViewHoldCallback(viewHolder.progressBar);
                viewHolder.bestIcon = (ImageView) view.findViewById(jp.quatenex.linemanga.android.R.id.best_icon);
            }
            view.setTag(viewHolder);
        } else {
            // Because getItemViewType separates headers from reviews, a recycled view here holds a
            // holder of the same kind as the item.
            viewHolder = (ViewHolder) view.getTag();
        }
        // Header rows have nothing to bind and are returned just as inflated.
        if (!isHeader) {
            viewHolder.ratingBar.setRating(Float.valueOf(review.valuation));
            if (viewHolder.dateView != null) {
                if (this.showDate) {
                    viewHolder.dateView.setText(DateFormatUtils.formatYmdHm(getContext(), review.getCreatedOnDate()));
                    viewHolder.dateView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.dateView.setVisibility(View.GONE);
                }
            }
            viewHolder.nicknameView.setText(review.nickname);
            viewHolder.commentView.setText(review.body);
            if ((this.flags & 1) != 0) {
                viewHolder.commentView.setEllipsize(TextUtils.TruncateAt.END);
                viewHolder.commentView.setMaxLines(3);
            }
            if (isLast) {
                // The last row keeps its height but draws no separator.
                viewHolder.bottomSeparator.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.bottomSeparator.setVisibility(View.VISIBLE);
            }
            // Own posts get a delete button, others a report button. The unused one is set GONE so
            // a recycled row does not keep the previous review's button.
            if (viewHolder.deleteButton != null) {
                if (review.isMyselfPost) {
                    viewHolder.deleteButton.setVisibility(View.VISIBLE);
                    // The listener is rebuilt on every bind with the parent and the current
                    // position, because recycled views move between positions.
                    viewHolder.deleteButton.setOnClickListener(new BaseArrayAdapter.AdjustClickPositionClickListener(viewGroup, position));
                    // The touch area is widened inside a posted Runnable so it runs after the
                    // current pass, once the button has its laid-out bounds.
                    viewHolder.deleteButton.post(new Runnable() {
                        public void run() {
                            Utils.expandTouchArea(viewHolder.deleteButton, -15, -15, 15, 15);
                        }
                    });
                } else {
                    viewHolder.deleteButton.setVisibility(View.GONE);
                }
            }
            if (viewHolder.reportButton != null) {
                if (!review.isMyselfPost) {
                    viewHolder.reportButton.setVisibility(View.VISIBLE);
                    viewHolder.reportButton.setOnClickListener(new BaseArrayAdapter.AdjustClickPositionClickListener(viewGroup, position));
                    viewHolder.reportButton.post(new Runnable() {
                        public void run() {
                            Utils.expandTouchArea(viewHolder.reportButton, -15, -15, 15, 15);
                        }
                    });
                } else {
                    viewHolder.reportButton.setVisibility(View.GONE);
                }
            }
            // With a thumbnail URL the progress bar shows until the callback reacts. Without one,
            // cancelRequest stops any Picasso load still pending from this view's earlier row, so
            // it cannot overwrite the placeholder.
            if (!TextUtils.isEmpty(review.thumbnail)) {
                viewHolder.imageLoadCallback.showLoading();
                LineManga.getPicasso().load(review.thumbnail).into(viewHolder.thumbnailView, viewHolder.imageLoadCallback);
            } else {
                LineManga.getPicasso().cancelRequest(viewHolder.thumbnailView);
                viewHolder.thumbnailView.setImageResource(R.drawable.mymenu_profile_none_small);
                viewHolder.progressBar.setVisibility(View.GONE);
            }
            viewHolder.bestIcon.setVisibility(review.isBest ? View.VISIBLE : View.GONE);
            viewHolder.iineCountView.setText(Utils.formatNumber(review.iineCount));
            viewHolder.iineCountView.setOnClickListener(new BaseArrayAdapter.AdjustClickPositionClickListener(viewGroup, position));
            // A finished like marks the count as selected and skips widening its touch area; the
            // click listener above is set either way.
            if (review.finOfIine) {
                viewHolder.iineCountView.setSelected(true);
            } else {
                viewHolder.iineCountView.setSelected(false);
                viewHolder.iineCountView.post(new Runnable() {
                    public void run() {
                        Utils.expandTouchArea(viewHolder.iineCountView, -15, -15, 15, 15);
                    }
                });
            }
        }
        return view;
    }

    /**
     * Two types: 0 for the header and 1 for reviews, matching getItemViewType.
     */
    public int getViewTypeCount() {
        return 2;
    }

    public int getItemViewType(int i) {
        // Uses the same id -1 test as getView, so inflation and recycling agree on which rows are
        // headers.
        return getItem(i).id == -1 ? 0 : 1;
    }

    public static class ViewHolder {
        public ImageView bestIcon;
        public View bottomSeparator;
        public TextView commentView;
        public TextView dateView;
        public TextView deleteButton;
        public TextView iineCountView;
        public PicassoLoadingViewHoldCallback imageLoadCallback;
        public TextView nicknameView;
        public View progressBar;
        public RatingBar ratingBar;
        public TextView reportButton;
        public ImageMaskedImageView thumbnailView;
    }
}
