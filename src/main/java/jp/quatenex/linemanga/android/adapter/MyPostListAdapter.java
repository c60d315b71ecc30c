/*
 * List adapter for the user's own posts. add and addAll pass each element through a
 * MyComment.isValidType filter before it reaches the ChunkedSourceAdapter store. getView then
 * renders each stored MyComment into a recycled my_post_list_item row. A row's ViewHolder is
 * created once per inflated view and kept in the view's tag, and getView rewrites every text,
 * color and visibility it touches, because a recycled row keeps whatever the previous item set.
 * Taps on the row, the notification label or the delete button all reach the parent AdapterView's
 * item click with the row position.
 */
package jp.quatenex.linemanga.android.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import java.util.Collection;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.MyComment;
import jp.quatenex.linemanga.android.utils.DateFormatUtils;
import jp.quatenex.linemanga.android.utils.Utils;

public class MyPostListAdapter extends ChunkedSourceAdapter {

    public MyPostListAdapter(Context context) {
        super(context);
    }

    @Override
    public void addAll(Collection collection) {
        if (collection != null) {
            for (Object o : collection) {
                addValidComment((MyComment) o);
            }
        }
    }

    @Override
    public void add(Object object) {
        addValidComment((MyComment)object);
    }

    /**
     * Entries whose isValidType is false are dropped silently and never become rows.
     */
    private void addValidComment(MyComment comment) {
        if (comment.isValidType()) {
            super.add(comment);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        super.getView(position, convertView, parent);

        ViewHolder holder;
        View view;
        if (convertView == null) {
            view = View.inflate(getContext(), R.layout.my_post_list_item, null);
            holder = new ViewHolder(view, (AdapterView) parent);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        MyComment comment = (MyComment) getItem(position);
        // Stored on the holder so that itemClicked reports the position this view is bound to now,
        // not the one it was first created for.
        holder.position = position;

        MyComment.Entity entity = comment.getEntity();

        String bookTitle = null;
        Integer displayNumber = null;

        // A non-comment entry, which is shown with a rating, takes both title lines straight from
        // the entity's product name and name.
        if (!comment.isComment()) {
            holder.productTitleView.setText(entity.getProductName());
            holder.bookTitleView.setText(entity.getName());
            entity.isNoImage();
        } else {
            // valueOf throws IllegalArgumentException for a type string with no matching constant.
            // Any type other than BOOK or INDIES_BOOK leaves both the title and the number null.
            ItemType type = ItemType.valueOf(entity.getType());
            switch (type) {
                case BOOK:
                    bookTitle = entity.getProductName();
                    displayNumber = entity.getEpisodeVolume();
                    break;
                case INDIES_BOOK:
                    bookTitle = entity.getProductName();
                    displayNumber = entity.getVolume();
                    break;
            }

            holder.productTitleView.setText(bookTitle);
            // A missing number, or one of 0 or less, blanks the line. For example, episode volume
            // 3 fills the episode_no string with "3".
            if (displayNumber != null && displayNumber > 0) {
                holder.bookTitleView.setText(holder.resources.getString(R.string.episode_no, displayNumber.toString()));
            } else {
                holder.bookTitleView.setText("");
            }
        }

        // Only non-comment entries show the rating bar, with getValuation passed through
        // Float.valueOf.
        if (comment.isComment()) {
            holder.ratingView.setVisibility(View.GONE);
        } else {
            holder.ratingView.setVisibility(View.VISIBLE);
            holder.ratingView.setRating(Float.valueOf(comment.getValuation()));
        }

        holder.iineView.setText(Utils.formatCountMax999(comment.getIineCount()));
        holder.dateView.setText(DateFormatUtils.formatYmdHm(holder.dateView.getContext(), comment.getCreatedOnDate()));
        holder.bodyView.setText(comment.getBody());

        // A deleted post swaps the delete button for the notification label and recolors the body
        // with the deleted-text color.
        if (comment.isDeleted()) {
            holder.deleteView.setVisibility(View.GONE);
            holder.notificationView.setVisibility(View.VISIBLE);

            if (comment.isRead()) {
                holder.notificationView.setTextColor(holder.resources.getColor(R.color.my_comment_list_item_option_text));
                // Zero resource ids remove every compound drawable, which clears a badge that a
                // recycled unread row may still carry.
                holder.notificationView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                holder.notificationView.setTextColor(holder.resources.getColor(R.color.my_comment_list_item_option_text_highlight));
                holder.notificationView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_noticebadge_tiny, 0);
            }

            holder.bodyView.setTextColor(holder.resources.getColor(R.color.my_comment_list_item_body_text_delete));
        } else {
            holder.deleteView.setVisibility(View.VISIBLE);
            holder.notificationView.setVisibility(View.GONE);
            holder.bodyView.setTextColor(holder.resources.getColor(R.color.my_comment_list_item_body_text));
        }

        return view;
    }

    static class ViewHolder {
        @InjectView(jp.quatenex.linemanga.android.R.id.product_title) TextView productTitleView;
        @InjectView(jp.quatenex.linemanga.android.R.id.book_title) TextView bookTitleView;
        @InjectView(jp.quatenex.linemanga.android.R.id.date) TextView dateView;
        @InjectView(jp.quatenex.linemanga.android.R.id.delete) View deleteView;
        @InjectView(jp.quatenex.linemanga.android.R.id.notification) TextView notificationView;
        @InjectView(jp.quatenex.linemanga.android.R.id.body) TextView bodyView;
        @InjectView(jp.quatenex.linemanga.android.R.id.iine_count) TextView iineView;
        @InjectView(jp.quatenex.linemanga.android.R.id.rating) RatingBar ratingView;

        /**
         * Taken from the parent's context once per holder, for the color and string lookups in
         * getView.
         */
        Resources resources;
        private AdapterView parent;
        int position;

        public ViewHolder(View view, AdapterView parent) {
            ButterKnife.inject(this, view);

            this.parent = parent;
            resources = parent.getContext().getResources();
        }

        @OnClick({jp.quatenex.linemanga.android.R.id.item_base, jp.quatenex.linemanga.android.R.id.notification,
                jp.quatenex.linemanga.android.R.id.delete})
        void itemClicked(View v) {
            parent.performItemClick(v, position, 0);
        }
    }
}
