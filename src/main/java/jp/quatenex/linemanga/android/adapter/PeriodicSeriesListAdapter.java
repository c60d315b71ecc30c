/*
 * Renders one list row per episode: getView reuses or inflates a row, keeps its child views in a
 * Holder stored as the row's tag, and copies display values from the BookDTO into locals. The
 * BookDTO holds either an IndiesBook or a Book. Those locals then drive the thumbnail, the read
 * mask, the title, the like count and a right-side status area. In that area a remaining read time
 * takes priority; otherwise the current episode, then charging, then a coin price, then a free
 * label are checked in that order. Sizes come from the inherited itemWidth and itemHeight, and a
 * click passes the row's DTO to the inherited itemSelectListener.
 */
package jp.quatenex.linemanga.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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

public class PeriodicSeriesListAdapter extends BasePeriodicSeriesListAdapter {

    public PeriodicSeriesListAdapter(Context context) {
        super(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // setup view
        final Holder holder;
        final View convertView1;
        // A recycled row already carries the Holder set as its tag below, so the child lookups run
        // only once per inflated row; every state set further down must be reset on both branches,
        // because a reused row still shows the previous item.
        if (convertView != null) {
            holder = (Holder) convertView.getTag();
            convertView1 = convertView;
        } else {
            convertView1 = layoutInflater.inflate(R.layout.periodic_series_list_item, parent, false);
            holder = new Holder(convertView1);
            convertView1.setTag(holder);
        }

        // bind data
        final BookDTO dto = getItem(position);
        // A null item returns the row without rebinding, so it keeps whatever a previous item left
        // in it, but the click listener is cleared so it cannot report a stale DTO.
        if (dto == null) {
            convertView1.setOnClickListener(null);
            return convertView1;
        }

        // These defaults hold for any DTO type that matches neither case below, giving an empty
        // thumbnail, a null title, a zero like count and no status marks.
        String imageUrl = "";
        int newFlag = 0;
        String title = null;
        int likeCount = 0;
        int remainingSec = 0;
        boolean allowCharge = false;
        boolean readingRestricted = false;
        int coinPrice = 0;
        boolean hasVideo = false;
        boolean isCurrent = false;
        boolean isRead = false;
        boolean notOpenRead = false;

        switch (dto.getType()) {
            case INDIES_BOOK:
                final IndiesBook indiesBook = dto.getIndiesBook();
                isRead = indiesBook.isRead();
                String episodeVolume = String.valueOf(indiesBook.getVolume());
                title = getContext().getString(R.string.episode_no, episodeVolume) + " " + indiesBook.getName();
                // The new mark is suppressed once the episode is read, so a read episode never
                // shows it even if its new flag is set.
                newFlag = indiesBook.isNew() && !isRead ? 1 : 0;
                imageUrl = indiesBook.getThumbnail();
                likeCount = indiesBook.getIineCount();
                // A price of -1 with readingRestricted left false means none of the price branches
                // below match, so independent episodes never show a coin price or a free label.
                coinPrice = -1;
                // The row counts as the current episode if either its volume equals the inherited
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
                coinPrice = book.sellingPrice;
                hasVideo = book.hasVideo;
                allowCharge = book.allowCharge;
                notOpenRead = book.paymentRequired;
                // expiredOn is compared against the clock in seconds, and the difference is
                // clamped to the range 0 to expirationSec; for example 5000 seconds left with
                // expirationSec 3600 gives 3600, and an expiry 10 seconds ago gives 0.
                int time = (int) (book.expiredOn - System.currentTimeMillis() / 1000);
                remainingSec = time > 0 ? (time > book.expirationSec ? book.expirationSec : time) : 0;
                readingRestricted = book.readingRestricted;
                isCurrent = book.volume == currentVolume || book.id.equals(currentBookId);
                break;
        }

        // thumbnail
        if(!TextUtils.isEmpty(imageUrl)) {
            // The load uses no callback; the else branch cancels any pending load for this view so
            // that an earlier request made for a recycled row cannot land on it later.
            LineManga.getPicasso().load(imageUrl).into(holder.thumbnailView, null);
        } else {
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

        // already read mask
        if (isRead) {
            holder.readMaskView.setVisibility(View.VISIBLE);
            // The mask height follows itemHeight so it covers exactly the thumbnail area, and
            // requestLayout makes the changed height take effect.
            holder.readMaskView.getLayoutParams().height = (int) itemHeight;
            holder.readMaskView.requestLayout();
            holder.titleView.setTextColor(getContext().getResources().getColor(R.color.list_item_caption_color));
        } else {
            holder.readMaskView.setVisibility(View.GONE);
            holder.titleView.setTextColor(getContext().getResources().getColor(R.color.title));
        }

        // title, new mark and like count
        holder.titleView.setText(title);
        holder.upMarkView.setVisibility(newFlag != 0 ? View.VISIBLE : View.GONE);
        holder.likeCountView.setVisibility(View.VISIBLE);
        holder.likeCountView.setText(Utils.formatNumber(likeCount));
        // The heart icon uses its off state for read episodes, in line with the greyed title
        // colour above.
        holder.likeCountView.setCompoundDrawablesWithIntrinsicBounds(isRead ? R.drawable.icon_heart_small_off : R.drawable.icon_heart_small_on, 0, 0, 0);

        // show video icon when book has video
        holder.hasVideoView.setVisibility(hasVideo ? View.VISIBLE : View.GONE);

        // hide right side elements
        holder.rightSideTextView.setVisibility(View.GONE);
        holder.rightSideMarkView.setVisibility(View.GONE);
        holder.rightSideLayoutView.setVisibility(View.GONE);

        // if read time limited,
        // remain time comes first
        if (remainingSec > 0) {
            holder.descriptionView.setVisibility(View.VISIBLE);
            holder.descriptionView.setText(getContext().getString(R.string.periodic_purchase_read_time_remain, DateFormatUtils.formatDurationMinutes(getContext(), remainingSec)));
            holder.descriptionView.setTextColor(getContext().getResources().getColor(R.color.list_item_caption_color));

            // currently reading
            if (isCurrent) {
                holder.rightSideLayoutView.setVisibility(View.VISIBLE);
                holder.rightSideMarkView.setVisibility(View.VISIBLE);
                // The mask is cleared before the image is set because the charging branch puts a
                // mask on this same view, and a recycled row would otherwise keep it.
                holder.rightSideMarkView.setMaskedImageDrawable(null);
                holder.rightSideMarkView.setImageResource(R.drawable.viewer_icon_readingnow);
            }
        } else {
            holder.descriptionView.setVisibility(View.GONE);

            // currently reading
            if (isCurrent) {
                holder.rightSideLayoutView.setVisibility(View.VISIBLE);
                holder.rightSideMarkView.setVisibility(View.VISIBLE);
                holder.rightSideMarkView.setMaskedImageDrawable(null);
                holder.rightSideMarkView.setImageResource(R.drawable.viewer_icon_readingnow);
            }
            // chargeable
            else if (allowCharge) {
                holder.rightSideLayoutView.setVisibility(View.VISIBLE);
                holder.rightSideMarkView.setVisibility(View.VISIBLE);
                holder.rightSideMarkView.setMaskedImageResource(R.drawable.icon_charge_over_mask);
                // The charging mark is a flat colour drawn through the charge mask: the inherited
                // textColor in selection mode, otherwise a fixed white shade.
                holder.rightSideMarkView.setImageDrawable(new ColorDrawable(selectionMode ? textColor : resources.getColor(R.color.white_two_2)));
            }
            // coin price and coin mark
            else if (readingRestricted) {
                holder.rightSideLayoutView.setVisibility(View.VISIBLE);
                holder.rightSideTextView.setVisibility(View.VISIBLE);
                holder.rightSideTextView.setText(String.valueOf(coinPrice));
                holder.rightSideTextView.setTextColor(getContext().getResources().getColor(R.color.manga_yellow));

                holder.rightSideMarkView.setVisibility(View.VISIBLE);
                holder.rightSideMarkView.setMaskedImageDrawable(null);
                holder.rightSideMarkView.setImageResource(R.drawable.icon_free_list_coin);
            }
            // free
            else if (coinPrice == 0 && ! notOpenRead) {
                holder.rightSideLayoutView.setVisibility(View.VISIBLE);
                holder.rightSideTextView.setVisibility(View.VISIBLE);
                holder.rightSideTextView.setText(R.string.free);
                holder.rightSideTextView.setTextColor(Color.RED);
            }
        }

        // divider
        if (holder.dividerView != null && holder.dividerThumbView != null) {
            holder.dividerView.setVisibility(View.VISIBLE);

            // first item
            if (position == 0) {
                holder.dividerThumbView.setVisibility(View.GONE);
                // The first row has no divider thumb; a list of exactly one item gets the closed
                // border, otherwise the top piece, so the borders of all rows join into one framed
                // block.
                holder.dividerView.setBackgroundResource(getCount() == 1 ? R.drawable.item_border_no_transparent : R.drawable.item_border_top);
            }
            // last item
            else if (position == getCount() - 1) {
                holder.dividerThumbView.setVisibility(View.VISIBLE);
                holder.dividerView.setBackgroundResource(R.drawable.item_border_bottom);
            } else {
                // middle items
                holder.dividerThumbView.setVisibility(View.VISIBLE);
                holder.dividerView.setBackgroundResource(R.drawable.item_border_middle);
            }
            // The divider stretches to itemHeight to match the thumbnail column.
            holder.dividerView.getLayoutParams().height = (int) itemHeight;
            holder.dividerView.requestLayout();
        }

        // select item
        convertView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(itemSelectListener != null) {
                    itemSelectListener.onItemSelected(dto);
                }
            }
        });
        return convertView1;
    }

    /**
     * Caches one row's child views so getView does not repeat findViewById on each bind; views the
     * layout lacks stay null, which is why the background and divider views are null-checked
     * before use.
     */
    public static class Holder {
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
        final View dividerView;
        final View dividerThumbView;

        Holder(View view) {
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
            dividerView = view.findViewById(jp.quatenex.linemanga.android.R.id.divider);
            dividerThumbView = view.findViewById(jp.quatenex.linemanga.android.R.id.divider_thumb);
        }
    }
}
