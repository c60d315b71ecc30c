/*
 * Grid adapter for the periodic bookshelf. Each BookDTO becomes a periodic_bookshelf_list_item
 * cell, sized from a column width computed once in the constructor. getView takes the title,
 * thumbnail and status values from either a Product or an IndiesProduct. It then shows a status
 * area (new mark, remaining charge time, distribution end date) and a right-side control.
 * setEditMode rebinds every cell, and in edit mode the right-side control becomes a delete button
 * that reports clicks through the parent AdapterView's performItemClick.
 */
package jp.quatenex.linemanga.android.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.IndiesProduct;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.ui.AspectRatioLayout;
import jp.quatenex.linemanga.android.ui.HeaderFooterGridView;
import jp.quatenex.linemanga.android.ui.ImageMaskedImageView;
import jp.quatenex.linemanga.android.ui.SectorProgressBar;
import jp.quatenex.linemanga.android.utils.DateFormatUtils;
import jp.quatenex.linemanga.android.utils.Utils;

public class PeriodicBookshelfAdapter extends ArrayAdapter<BookDTO> {

    /**
     * Assigning this field directly skips the rebind that setEditMode triggers.
     */
    public boolean editMode;
    private LayoutInflater inflater;
    private float itemWidth;

    public PeriodicBookshelfAdapter(Context context) {
        super(context, 0);

        inflater = LayoutInflater.from(context);

        // Cell width is the screen width minus both side margins and the gaps between columns,
        // divided by 5 on tablets or 3 otherwise. For example, a 1080 px phone screen with 32 px
        // margins and 24 px gaps gives (1080 − 64 − 48) / 3 ≈ 322.7 px.
        float availableWidth = Utils.getScreenWidth(context) - context.getResources().getDimension(R.dimen.common_side_margin) * 2;
        int colCount = Utils.isTablet(context) ? 5 : 3;
        float allSpanWidth = context.getResources().getDimension(R.dimen.banner_view_pager_margin) * (colCount - 1);
        itemWidth = (availableWidth - allSpanWidth) / colCount;
    }

    public final void setEditMode(boolean editMode) {
        // Rebinds only when the mode actually changes.
        if (this.editMode != editMode) {
            this.editMode = editMode;
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        Holder holder;
        View canvas;
        if (convertView == null) {
            canvas = inflater.inflate(R.layout.periodic_bookshelf_list_item, parent, false);
            holder = new Holder(canvas);
            canvas.setTag(holder);
        } else {
            canvas = convertView;
            holder = (Holder) convertView.getTag();
        }

        BookDTO book = getItem(position);
        // A null book leaves the cell as it was last bound.
        if (book == null) {
            return canvas;
        }

        String bookTitle = null;
        String bookThumbnail = null;
        boolean hasNewProduct = false;
        boolean isLimitProduct = false;
        // These defaults remain for any type other than PRODUCT or INDIES_PRODUCT: no title, no
        // thumbnail, no status and no right-side control.
        int waitingLeftSecond = 0;
        float waitingRate = 0;
        long permitEndOfLastVolume = 0;
        switch (book.getType()) {
            case PRODUCT:
                Product product = book.getProduct();
                bookTitle = product.name;
                bookThumbnail = product.thumbnail;
                hasNewProduct = product.has_new_episode;
                waitingLeftSecond = product.getWaitingLeftSecond();
                // waitingRate is the percentage of the waiting time still left. For example, 300 s
                // left of 1200 gives 25. It stays 0 when waitingTime is 0, which also avoids a
                // division by zero.
                if (product.waitingTime != 0 && product.getWaitingLeftSecond() > 0) {
                    waitingRate = product.getWaitingLeftSecond() * 100 / product.waitingTime;
                }
                isLimitProduct = true;
                permitEndOfLastVolume = product.permitEndOfLastVolume;
                break;

            case INDIES_PRODUCT:
                IndiesProduct indiesProduct = book.getIndiesProduct();
                bookTitle = indiesProduct.getName();
                bookThumbnail = indiesProduct.getThumbnail();
                hasNewProduct = indiesProduct.isHasNewEpisode();
                // Indies products keep waiting and permit values of 0, so only their new mark can
                // appear.
                isLimitProduct = false;
                break;
            default:
                break;
        }

        holder.sizeLayout.getLayoutParams().width = (int) itemWidth;
        // Height is 0.63 of the width, so a 322.7 px cell is 203 px tall.
        holder.sizeLayout.getLayoutParams().height = (int) (itemWidth * 0.63F);
        holder.imageView.getLayoutParams().height = (int) (itemWidth * 0.63F);

        holder.titleView.setText(bookTitle);

        if (!TextUtils.isEmpty(bookThumbnail)) {
            LineManga.getPicasso().load(bookThumbnail).into(holder.imageView, null);
        } else {
            LineManga.getPicasso().cancelRequest(holder.imageView);
            holder.imageView.setImageDrawable(null);
        }

        // The status area appears when any of the three conditions holds, but each line inside is
        // decided separately. A permit end that has already passed therefore keeps the area
        // visible while hiding the date line.
        if (hasNewProduct || waitingRate != 0 || permitEndOfLastVolume != 0) {
            holder.statusArea.setVisibility(View.VISIBLE);
            if (hasNewProduct) {
                holder.newMarkView.setVisibility(View.VISIBLE);
            } else {
                holder.newMarkView.setVisibility(View.GONE);
            }
            if (waitingRate > 0) {
                holder.chargeStatusView.setVisibility(View.VISIBLE);
                String timeLeftText = DateFormatUtils.formatDuration(getContext(), waitingLeftSecond);
                holder.chargeStatusView.setText(getContext().getString(R.string.periodic_purchase_charge_time_remain, timeLeftText));
            } else {
                holder.chargeStatusView.setVisibility(View.GONE);
            }
            // permitEndOfLastVolume is in epoch seconds and is compared with the current time in
            // seconds; a zero value always comes out negative.
            long limitSeconds = permitEndOfLastVolume - System.currentTimeMillis() / 1000L;
            if (limitSeconds > 0) {
                holder.limitationStatusView.setVisibility(View.VISIBLE);
                String distributeEndDate = DateFormatUtils.formatYmdPermit(getContext(), new Date(permitEndOfLastVolume * 1000L));
                holder.limitationStatusView.setText(getContext().getString(R.string.distribute_until, distributeEndDate));
            } else {
                holder.limitationStatusView.setVisibility(View.GONE);
            }
        } else {
            holder.statusArea.setVisibility(View.GONE);
        }

        if (editMode) {
            holder.rightSideLayout.setVisibility(View.VISIBLE);
            // Edit mode hides the charge progress and clears the mask, so the delete image shows
            // unmasked.
            holder.chargeProgressView.setVisibility(View.GONE);
            holder.chargeBackgroundView.setMaskedImageDrawable(null);
            holder.chargeBackgroundView.setImageResource(R.drawable.delete40_btn);
            holder.chargeBackgroundView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int adapterViewPosition = position;

                    // header cells come before the adapter's items in the grid
                    if (parent instanceof HeaderFooterGridView) {
                        HeaderFooterGridView grid = (HeaderFooterGridView) parent;
                        // Header rows occupy whole grid rows ahead of the items. For example, one
                        // header in 3 columns moves adapter position 4 to grid position 7.
                        adapterViewPosition += grid.getHeaderViewCount() * grid.getNumColumns();
                    }
                    ((AdapterView<?>) parent).performItemClick(v, adapterViewPosition, getItemId(position));
                }
            });
        } else {
            if (isLimitProduct) {
                holder.rightSideLayout.setVisibility(View.VISIBLE);

                // While a wait remains, the sector progress is drawn over the charge background.
                if (waitingLeftSecond > 0) {
                    holder.chargeBackgroundView.setMaskedImageDrawable(null);
                    holder.chargeBackgroundView.setImageResource(R.drawable.icon_periodic_bookshelf_charge_background);
                    holder.chargeProgressView.setVisibility(View.VISIBLE);
                    holder.chargeProgressView.reverse = true;
                    // The rate is capped at 95 before it is passed to setProgress.
                    if (waitingRate > 95) {
                        waitingRate = 95;
                    }
                    holder.chargeProgressView.setProgress(waitingRate);
                } else {
                    // With no wait left, the charge icon becomes the mask resource over a solid
                    // black image.
                    holder.chargeProgressView.setVisibility(View.GONE);
                    holder.chargeBackgroundView.setMaskedImageResource(R.drawable.icon_periodic_bookshelf_charge);
                    holder.chargeBackgroundView.setImageDrawable(
                            new ColorDrawable(getContext().getResources().getColor(R.color.black_pure)));
                }
            } else {
                holder.rightSideLayout.setVisibility(View.GONE);
            }

        }

        return canvas;
    }

    /**
     * Child views are looked up once per inflated cell and reused for every later bind of that
     * cell.
     */
    static class Holder {
        final ImageView imageView;
        final TextView titleView;
        final View newMarkView;
        final TextView chargeStatusView;
        final TextView limitationStatusView;
        final ImageMaskedImageView chargeBackgroundView;
        final SectorProgressBar chargeProgressView;
        final View rightSideLayout;
        final View statusArea;
        final AspectRatioLayout sizeLayout;

        Holder(View object) {
            imageView = (ImageView) object.findViewById(jp.quatenex.linemanga.android.R.id.image);
            titleView = (TextView) object.findViewById(jp.quatenex.linemanga.android.R.id.title);
            newMarkView = object.findViewById(jp.quatenex.linemanga.android.R.id.new_mark);
            chargeStatusView = (TextView) object.findViewById(jp.quatenex.linemanga.android.R.id.charge_status);
            limitationStatusView = (TextView) object.findViewById(jp.quatenex.linemanga.android.R.id.limitation_status);
            chargeBackgroundView = (ImageMaskedImageView) object.findViewById(jp.quatenex.linemanga.android.R.id.charge_background);
            chargeProgressView = (SectorProgressBar) object.findViewById(jp.quatenex.linemanga.android.R.id.charge_progress);
            rightSideLayout = object.findViewById(jp.quatenex.linemanga.android.R.id.right_side_layout);
            statusArea = object.findViewById(jp.quatenex.linemanga.android.R.id.status_area);
            sizeLayout = (AspectRatioLayout) object.findViewById(jp.quatenex.linemanga.android.R.id.size_layout);
        }
    }
}
