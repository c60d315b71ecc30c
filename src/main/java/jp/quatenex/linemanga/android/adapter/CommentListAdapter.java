/*
 * Binds Comment items into list rows, using one layout for header entries (id -1) and another for
 * ordinary comments. getItemViewType and getViewTypeCount split rows into those two kinds, so a
 * recycled view always matches the row it is reused for. getView sets nothing on header views
 * after inflating them. For comment rows, the ViewHolder records the row's position and item id on
 * each bind. Its click handler forwards taps on its bound child views to the owning AdapterView as
 * item clicks, so the list's item-click listener decides what happens.
 */
package jp.quatenex.linemanga.android.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import java.util.ArrayList;
import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.data.Comment;
import jp.quatenex.linemanga.android.ui.ImageMaskedImageView;
import jp.quatenex.linemanga.android.utils.DateFormatUtils;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;
import jp.quatenex.linemanga.android.utils.SortType;
import jp.quatenex.linemanga.android.utils.Utils;

public class CommentListAdapter extends ChunkedSourceAdapter<Comment> {

    public SortType sortType = SortType.POST;

    public List<Comment> comments = new ArrayList<Comment>();

    public CommentListAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        super.getView(position, convertView, parent);

        ViewHolder viewHolder;
        View view = convertView;
        // An id of -1 marks a header entry; getItemViewType uses the same test, so any convertView
        // handed in was built from the matching layout.
        final Comment comment = getItem(position);
        boolean header = comment.getId() == -1;
        if (view == null) {
            if (header) {
                view = View.inflate(getContext(), R.layout.comment_list_header_item, null);
            } else {
                view = View.inflate(getContext(), R.layout.comment_list_item, null);
            }

            // The parent is cast to AdapterView; the holder keeps it to raise item clicks and to
            // get a Context for date formatting.
            viewHolder = new ViewHolder(view, (AdapterView) parent, header);
            // The loading callback is created once per inflated view and reused for every later
            // thumbnail load into this holder.
            viewHolder.imageCallback = new PicassoLoadingViewHoldCallback(viewHolder.progressBar);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)view.getTag();
        }

        // Header holders only look up bodyView, so every other holder field is null; returning
        // here keeps the binding below away from them.
        if (header) {
            return view;
        }

        final ViewHolder finalViewHolder = viewHolder;

        // Refreshed on every bind so that a recycled view reports the row it currently shows when
        // itemClick fires.
        viewHolder.position = position;
        viewHolder.itemId = getItemId(position);

        int visibility = comment.isBest() ? View.VISIBLE : View.GONE;
        viewHolder.bestIcon.setVisibility(visibility);
        viewHolder.nicknameView.setText(comment.getNickname());
        viewHolder.dateView.setText(DateFormatUtils.formatYmdHm(finalViewHolder.adapterView.getContext(),
                comment.getCreatedOnDate()));
        viewHolder.bodyView.setText(comment.getBody());
        // Exactly one of the two is visible: delete for the user's own post, report for everyone
        // else's.
        viewHolder.deleteView.setVisibility(comment.isMyselfPost() ? View.VISIBLE : View.GONE);
        viewHolder.reportView.setVisibility(comment.isMyselfPost() ? View.GONE : View.VISIBLE);

        if (comment.isMyselfPost()) {
            // The touch delegate is built in a posted Runnable so it runs after the view has been
            // laid out and its bounds are known; the area comes from Utils.getScaledRect with
            // factor 1.8f.
            viewHolder.deleteView.post(new Runnable() { @Override public void run() {
                finalViewHolder.deleteView.setTouchDelegate(new TouchDelegate(
                        Utils.getScaledRect(finalViewHolder.deleteView, new Rect(), 1.8f),
                        finalViewHolder.deleteView));
            }});
        } else {
            viewHolder.reportView.post(new Runnable() { @Override public void run() {
                finalViewHolder.reportView.setTouchDelegate(new TouchDelegate(
                        Utils.getScaledRect(finalViewHolder.reportView, new Rect(), 1.8f),
                        finalViewHolder.reportView));
            }});
        }

        if (!TextUtils.isEmpty(comment.getThumbnail())) {
            viewHolder.imageCallback.showLoading();
            LineManga.getPicasso().load(comment.getThumbnail()).into(viewHolder.thumbnailView, viewHolder.imageCallback);
        } else {
            // Cancelling any pending Picasso request stops an earlier load, started for this
            // recycled view, from later replacing the placeholder.
            LineManga.getPicasso().cancelRequest(viewHolder.thumbnailView);
            viewHolder.thumbnailView.setImageResource(R.drawable.comment_profile_none_small);
            viewHolder.progressBar.setVisibility(View.GONE);
        }

        viewHolder.iineCountView.setText(Utils.formatNumber(comment.getIineCount()));
        // When isFinOfIine is true the count shows its selected state and any touch delegate left
        // from a previous bind is cleared; otherwise it gets an enlarged delegate the same way as
        // the delete and report views.
        if (comment.isFinOfIine()) {
            viewHolder.iineCountView.setSelected(true);
            viewHolder.iineCountView.setTouchDelegate(null);
        } else {
            viewHolder.iineCountView.setSelected(false);
            viewHolder.iineCountView.post(new Runnable() { @Override public void run() {
                finalViewHolder.iineCountView.setTouchDelegate(new TouchDelegate(
                        Utils.getScaledRect(finalViewHolder.iineCountView, new Rect(), 1.8f),
                        finalViewHolder.iineCountView));
            }});
        }

        return view;
    }

    @Override
    public int getItemViewType(int position) {
        // Must agree with the header test in getView: 0 for header entries, 1 for comments,
        // matching the 2 types declared by getViewTypeCount.
        Comment comment = getItem(position);
        return comment.getId() == -1 ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    static class ViewHolder {

        @InjectView(jp.quatenex.linemanga.android.R.id.best_icon) ImageView bestIcon;
        @InjectView(jp.quatenex.linemanga.android.R.id.nickname) TextView nicknameView;
        @InjectView(jp.quatenex.linemanga.android.R.id.date) TextView dateView;
        @InjectView(jp.quatenex.linemanga.android.R.id.body) TextView bodyView;
        @InjectView(jp.quatenex.linemanga.android.R.id.delete) View deleteView;
        @InjectView(jp.quatenex.linemanga.android.R.id.report) View reportView;
        @InjectView(jp.quatenex.linemanga.android.R.id.thumbnail) ImageMaskedImageView thumbnailView;
        @InjectView(jp.quatenex.linemanga.android.R.id.image_progress) View progressBar;
        @InjectView(jp.quatenex.linemanga.android.R.id.iine_count) TextView iineCountView;

        private AdapterView adapterView;
        private boolean header;
        private int position;
        private long itemId;

        /**
         * Header rows only resolve bodyView by hand; ButterKnife injection, which also wires
         * itemClick, runs only for comment rows.
         */
        public ViewHolder(View view, AdapterView adapterView, boolean header) {
            if (header) {
                bodyView = (TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.body);
            } else {
                ButterKnife.inject(this, view);
            }

            this.adapterView = adapterView;
            this.header = header;
        }

        PicassoLoadingViewHoldCallback imageCallback;

        /**
         * A click on any of the listed views is reported as an item click at the stored position
         * and id; header holders return without raising one.
         */
        @OnClick({ 2131231006, 2131231505, 2131231170 }) void itemClick(View view) {
            if (header) {
                return;
            }
            adapterView.performItemClick(view, position, itemId);
        }
    }
}
