/*
 * Shows episodes in a grid-like list with three episodes per list row, using the same per-episode
 * rendering rules as the phone adapter. getCount reports rows, and getView maps row r to the
 * underlying book indices 3r, 3r+1 and 3r+2 through getBookAt, which returns null past the end.
 * Cells with no book become invisible and lose their click listener; the others are filled by
 * bindItem. bindItem gathers values from the Book or IndiesBook and then hands the status flags to
 * bindStatusViews, which fills the description and coin text. Clicks forward the cell's own DTO to
 * the inherited itemSelectListener.
 */
package jp.quatenex.linemanga.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.IndiesBook;
import jp.quatenex.linemanga.android.ui.ImageMaskedImageView;
import jp.quatenex.linemanga.android.utils.DateFormatUtils;
import jp.quatenex.linemanga.android.utils.Utils;

public class PeriodicSeriesListTabletAdapter extends BasePeriodicSeriesListAdapter {
    public PeriodicSeriesListTabletAdapter(Context context) {
        super(context);
    }

    /**
     * Rounds the book count up to whole rows of three; for example 7 books give (7 + 2) / 3 = 3
     * rows, and 0 books give 0 rows.
     */
    @Override
    public int getCount() {
        // three items per row, rounded up
        return ((super.getCount() + 2) / 3);
    }

    /**
     * Unlike getCount, this takes a book index, not a row index, so callers passing a row position
     * get the book at that index rather than the row's first book.
     */
    @Override
    public BookDTO getItem(int position) {
        return getBookAt(position);
    }

    /**
     * Bounds are checked against the book count of the parent, not the row count, so indices in a
     * partly filled last row resolve to null instead of failing.
     */
    private BookDTO getBookAt(int position) {
        if (position < super.getCount() && position >= 0) {
            return super.getItem(position);
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView != null) {
            holder = (Holder) convertView.getTag();
        } else {
            convertView = layoutInflater.inflate(R.layout.periodic_series_list_item_tablet, parent, false);
            holder = new Holder(convertView);
            convertView.setTag(holder);
        }

        // The row position becomes the index of its first book; for example row 2 covers books 6,
        // 7 and 8, and with 7 books the second and third cells are hidden.
        position *= 3;
        final BookDTO dto0 = getBookAt(position);
        if (dto0 == null) {
            // INVISIBLE rather than GONE keeps the empty cell's space, so the books in a partly
            // filled last row stay aligned with the columns above.
            holder.itemView1.setVisibility(View.INVISIBLE);
            holder.itemView1.setOnClickListener(null);
        } else {
            holder.itemView1.setVisibility(View.VISIBLE);
            holder.itemView1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(itemSelectListener != null) {
                        itemSelectListener.onItemSelected(dto0);
                    }
                }
            });
            // Only visible cells are rebound; a hidden cell keeps content from an earlier row, but
            // it cannot be seen or clicked.
            bindItem(holder.holder1, dto0);
        }
        final BookDTO dto1 = getBookAt(++position);
        if (dto1 == null) {
            holder.itemView2.setVisibility(View.INVISIBLE);
            holder.itemView2.setOnClickListener(null);
        } else {
            holder.itemView2.setVisibility(View.VISIBLE);
            holder.itemView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(itemSelectListener != null) {
                        itemSelectListener.onItemSelected(dto1);
                    }
                }
            });
            bindItem(holder.holder2, dto1);
        }
        final BookDTO dto2 = getBookAt(++position);
        if (dto2 == null) {
            holder.itemView3.setVisibility(View.INVISIBLE);
            holder.itemView3.setOnClickListener(null);
        } else {
            holder.itemView3.setVisibility(View.VISIBLE);
            holder.itemView3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(itemSelectListener != null) {
                        itemSelectListener.onItemSelected(dto2);
                    }
                }
            });
            bindItem(holder.holder3, dto2);
        }

        return convertView;
    }

    /**
     * Fills one cell from a non-null DTO; the caller checks for null. The cell is reset on both
     * branches of each condition because the row may be recycled.
     */
    @SuppressWarnings("deprecation")
    private void bindItem(final SingleHolder holder, final BookDTO dto) {
        String imageUrl = "";
        int newFlag = 0;
        String title = null;
        int likeCount = 0;
        int remainingSec = 0;
        boolean allowCharge = false;
        boolean hasVideo = false;
        boolean readingRestricted = false;
        boolean isCurrent = false;
        boolean isRead = false;
        int price = 0;
        boolean isPurchase = false;

        switch (dto.getType()) {
            case INDIES_BOOK:
                final IndiesBook indiesBook = dto.getIndiesBook();
                isRead = indiesBook.isRead();
                String epidodeVolume = String.valueOf(indiesBook.getVolume());
                title = this.getContext().getString(R.string.episode_no, epidodeVolume) + " " + indiesBook.getName();
                newFlag = indiesBook.isNew() && !isRead ? 1 : 0;
                imageUrl = indiesBook.getThumbnail();
                likeCount = indiesBook.getIineCount();
                // A price of -1 keeps independent episodes out of the coin and free cases in
                // bindStatusViews, since readingRestricted stays false for them.
                price = -1;
                // The cell is the current episode if either its volume equals the inherited
                // currentVolume or its id equals currentBookId.
                isCurrent = indiesBook.getVolume() == currentVolume || indiesBook.getId().equals(currentBookId);
                break;

            case BOOK:
                final Book book = dto.getBook();
                isRead = book.is_read;
                title = book.episodeVolume == null? book.name
                        : getContext().getString(R.string.episode_no, String.valueOf(book.episodeVolume)) + " " +book.name;
                newFlag = book.is_new && !isRead ? 1 : 0;
                imageUrl = book.thumbnail;
                likeCount = book.iineCount;
                price = book.sellingPrice;
                hasVideo = book.hasVideo;
                allowCharge = book.allowCharge;
                isPurchase = book.paymentRequired;
                // expiredOn is compared with the clock in seconds, and the result is clamped
                // between 0 and expirationSec; for example 100 seconds left with expirationSec
                // 3600 gives 100.
                int time = (int) (book.expiredOn - System.currentTimeMillis() / 1000);
                remainingSec = time > 0 ? (time > book.expirationSec ? book.expirationSec : time) : 0;
                readingRestricted = book.readingRestricted;
                isCurrent = book.volume == currentVolume || book.id.equals(currentBookId);
                break;
        }

        if (!TextUtils.isEmpty(imageUrl)) {
            LineManga.getPicasso().load(imageUrl).into(holder.thumbnailView, null);
        } else {
            // Cancelling first stops a pending load for the recycled cell from arriving after the
            // image has been cleared.
            LineManga.getPicasso().cancelRequest(holder.thumbnailView);
            holder.thumbnailView.setImageDrawable(null);
        }

        // thumbnail size
        if (itemHeight > 0 && itemWidth > 0) {
            holder.thumbnailView.getLayoutParams().width = (int) itemWidth;
            holder.thumbnailView.getLayoutParams().height = (int) itemHeight;
            if (holder.backgroundView != null) {
                holder.backgroundView.getLayoutParams().height = (int) itemHeight;
            }
        }

        // read mask
        if (isRead) {
            holder.readMaskView.setVisibility(View.VISIBLE);
            holder.readMaskView.getLayoutParams().height = (int) itemHeight;
            holder.readMaskView.requestLayout();
            holder.titleView.setTextColor(getContext().getResources().getColor(R.color.list_item_caption_color));
        } else {
            holder.readMaskView.setVisibility(View.GONE);
            holder.titleView.setTextColor(getContext().getResources().getColor(R.color.title));
        }

        // This block must come after the read-mask block because it overrides the title colour set
        // there, so a read current episode still shows a bold black title.
        if(isCurrent) {
            // current episode: bold black title and black like count
            holder.titleView.setTypeface(Typeface.DEFAULT_BOLD);
            holder.titleView.setTextColor(Color.BLACK);
            holder.likeCountView.setTextColor(getContext().getResources().getColor(R.color.black_pure));
        } else {
            holder.titleView.setTypeface(Typeface.DEFAULT);
            holder.likeCountView.setTextColor(getContext().getResources().getColor(R.color.greyish));
        }
        holder.titleView.setText(title);
        holder.upMarkView.setVisibility(newFlag != 0 ? View.VISIBLE : View.GONE);
        holder.likeCountView.setVisibility(View.VISIBLE);
        holder.likeCountView.setText(Utils.formatNumber(likeCount));
        // The heart is switched off only for read episodes that are not current, so the current
        // episode keeps the active icon.
        holder.likeCountView.setCompoundDrawablesWithIntrinsicBounds((isRead && !isCurrent) ? R.drawable.icon_heart_small_off : R.drawable.icon_heart_small_on, 0, 0, 0);
        holder.hasVideoView.setVisibility(hasVideo ? View.VISIBLE : View.GONE);

        // Status text goes to a separate method that receives only the derived flags, not the DTO.
        bindStatusViews(holder, remainingSec, isCurrent, allowCharge, readingRestricted, price, isPurchase);
    }

    /**
     * Resets the mark, description and coin views on every call, then shows at most one status:
     * remaining read time, then charging, then a coin price, then a free label. Unlike the phone
     * layout, being current does not stop these, and the reading mark can appear alongside any of
     * them.
     */
    private void bindStatusViews(final SingleHolder holder,int remainingSec, boolean isCurrent, boolean allowCharge, boolean readingRestricted, int price, boolean isPurchace) {
        // The reading mark is shown only for the current episode; this adapter assigns it no
        // image, so it displays whatever the layout gives it.
        holder.rightSideMarkView.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
        holder.descriptionView.setVisibility(View.GONE);
        holder.coinView.setVisibility(View.GONE);
        if (remainingSec > 0) {
            holder.descriptionView.setVisibility(View.VISIBLE);
            holder.descriptionView.setText(getContext().getString(R.string.periodic_purchase_read_time_remain, DateFormatUtils.formatDurationMinutes(getContext(), remainingSec)));
            holder.descriptionView.setTextColor(getContext().getResources().getColor(R.color.list_item_caption_color));
        } else if (allowCharge) {
            holder.descriptionView.setVisibility(View.VISIBLE);
            // In selection mode the charging text switches to the finished wording and to the
            // inherited textColor; otherwise it uses a grey colour.
            holder.descriptionView.setText(selectionMode ? R.string.periodic_purchase_charge_finish : R.string.periodic_purchase_charging);
            holder.descriptionView.setTextColor(selectionMode ? textColor : this.resources.getColor(R.color.warm_grey_four));
        } else if (readingRestricted) {
            holder.coinView.setVisibility(View.VISIBLE);
            holder.coinView.setText(String.valueOf(price));
        }else if (price == 0 && ! isPurchace) {
            holder.descriptionView.setVisibility(View.VISIBLE);
            holder.descriptionView.setText(R.string.free);
            holder.descriptionView.setTextColor(Color.RED);
        }
    }

    /**
     * Caches the views of one cell; ids the cell layout lacks leave their fields null, so the
     * background view is null-checked before use.
     */
    static class SingleHolder {
        final ImageView thumbnailView;
        final TextView titleView;
        final View upMarkView;
        final TextView likeCountView;
        final TextView descriptionView;
        final View hasVideoView;
        final View readMaskView;
        final ImageMaskedImageView rightSideMarkView;
        final View rightSideLayoutView;
        final TextView rightSideTextView;
        final View backgroundView;
        final TextView coinView;

        SingleHolder(View view) {
            thumbnailView = (ImageView) view.findViewById(jp.quatenex.linemanga.android.R.id.image);
            titleView = (TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.title);
            upMarkView = view.findViewById(jp.quatenex.linemanga.android.R.id.up_mark);
            likeCountView = (TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.like_count);
            descriptionView = (TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.description);
            hasVideoView = view.findViewById(jp.quatenex.linemanga.android.R.id.has_video);
            readMaskView = view.findViewById(jp.quatenex.linemanga.android.R.id.read_mask);
            rightSideMarkView = (ImageMaskedImageView) view.findViewById(jp.quatenex.linemanga.android.R.id.right_side_mark);
            rightSideLayoutView = view.findViewById(jp.quatenex.linemanga.android.R.id.right_side_layout);
            rightSideTextView = (TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.right_side_text);
            backgroundView = view.findViewById(jp.quatenex.linemanga.android.R.id.background);
            coinView = (TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.coin);
        }
    }

    /**
     * Holds the three cell containers of a row and a SingleHolder for each, with all lookups done
     * once when the row is inflated.
     */
    static class Holder {
        final View itemView1;
        final View itemView2;
        final View itemView3;
        final SingleHolder holder1;
        final SingleHolder holder2;
        final SingleHolder holder3;

        Holder(View view) {
            itemView1 = view.findViewById(jp.quatenex.linemanga.android.R.id.single_item_1);
            holder1 = new SingleHolder(itemView1);
            itemView2 = view.findViewById(jp.quatenex.linemanga.android.R.id.single_item_2);
            holder2 = new SingleHolder(itemView2);
            itemView3 = view.findViewById(jp.quatenex.linemanga.android.R.id.single_item_3);
            holder3 = new SingleHolder(itemView3);
        }
    }
}
