/*
 * Renders notifications from an ArrayAdapter backed by the constructor's list into
 * notification_list_item rows. getView reuses each row's ViewHolder from its tag. It loads the
 * xlarge thumbnail through the shared Picasso instance, using a PicassoLoadingViewHoldCallback
 * kept per row. Each row's colors follow the read state that NotificationListUtil reports for the
 * notification's key; this adapter only reads that state and never changes it.
 */
package jp.quatenex.linemanga.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.api.NotificationListResponse;
import jp.quatenex.linemanga.android.utils.DateFormatUtils;
import jp.quatenex.linemanga.android.utils.NotificationListUtil;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;
import jp.quatenex.linemanga.android.utils.ThumbnailsUtil;

public class NotificationListAdapter extends ArrayAdapter<NotificationListResponse.Notification> {

    private List<NotificationListResponse.Notification> notifications;
    private Context context;
    private LayoutInflater inflater = null;

    public NotificationListAdapter(Context context, List<NotificationListResponse.Notification> notifications) {
        super(context, 0, notifications);
        this.notifications = notifications;
        this.context = context;
        this.inflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Child lookups and callback creation happen only when a row is inflated; a recycled row
        // reuses its tagged holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.notification_list_item, null);
            holder = new ViewHolder();
            holder.thumbnailView = (ImageView)convertView.findViewById(jp.quatenex.linemanga.android.R.id.img);
            holder.titleView = (TextView)convertView.findViewById(jp.quatenex.linemanga.android.R.id.title);
            holder.labelView = (TextView)convertView.findViewById(jp.quatenex.linemanga.android.R.id.label);
            holder.dateView =(TextView)convertView.findViewById(jp.quatenex.linemanga.android.R.id.date);
            holder.mainItemLayout = convertView.findViewById(jp.quatenex.linemanga.android.R.id.main_item_layout);
            holder.itemLayout = convertView.findViewById(jp.quatenex.linemanga.android.R.id.item_layout);
            holder.thumbnailCallback = new PicassoLoadingViewHoldCallback(holder.thumbnailView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        NotificationListResponse.Notification notification = getItem(position);
        // A null item returns the row unchanged, still showing whatever it last displayed.
        if (notification == null) {
            return convertView;
        }

        String backgroundColor = null;
        if (notification.getThumbnails() != null) {
            backgroundColor = notification.getThumbnails().getBackgroundColor();
        }
        // White is used when the notification has no thumbnails or an empty background color
        // string.
        holder.thumbnailCallback.setBackgroundColor(TextUtils.isEmpty(backgroundColor) ? "#FFFFFF" : backgroundColor);

        String url = ThumbnailsUtil.getImageUrl(notification.getThumbnails(), ThumbnailsUtil.ImageSizeType.XLARGE);

        // scale the thumbnail height to keep the image's aspect ratio
        if (holder.thumbnailView.getLayoutParams() != null && notification.getThumbnails() != null && notification.getThumbnails().getXlarge() != null) {
            // Keeps the image's aspect ratio. For example, a layout width of 300 and a 600×900
            // xlarge image give 300*900/600 = 450 px.
            int height = holder.thumbnailView.getLayoutParams().width * notification.getThumbnails().getXlarge().getHeight() / notification.getThumbnails().getXlarge().getWidth();
            // A non-positive result leaves the layout's own height in place, as happens when the
            // width is a negative constant such as MATCH_PARENT.
            if (height > 0) {
                holder.thumbnailView.getLayoutParams().height = height;
            }
        }

        if (!TextUtils.isEmpty(url)) {
            // fit() resizes the decoded image to the ImageView's measured bounds.
            LineManga.getPicasso().load(url).fit().into(holder.thumbnailView, holder.thumbnailCallback);
        } else {
            // Cancelling and clearing stops a recycled row from showing, or later receiving, the
            // previous item's image.
            LineManga.getPicasso().cancelRequest(holder.thumbnailView);
            holder.thumbnailView.setImageDrawable(null);
        }

        boolean isRead = NotificationListUtil.isNotificationRead(context, notification.getKey());

        holder.mainItemLayout.setBackgroundColor(context.getResources().getColor(isRead ? R.color.background : R.color.notification_unread));
        holder.labelView.setTextColor(context.getResources().getColor(isRead ? R.color.warm_grey_four : R.color.yellow_label));
        holder.titleView.setTextColor(context.getResources().getColor(isRead ? R.color.warm_grey_four : R.color.title));

        // Only the first row gets the larger common_side_margin top padding, and the other three
        // sides are kept. Both branches set the top padding because rows move between positions
        // when recycled.
        if(position == 0){
            holder.itemLayout.setPadding(holder.itemLayout.getPaddingLeft(), context.getResources().getDimensionPixelSize(R.dimen.common_side_margin), holder.itemLayout.getPaddingRight(), holder.itemLayout.getPaddingBottom());
        }
        else{
            holder.itemLayout.setPadding(holder.itemLayout.getPaddingLeft(), context.getResources().getDimensionPixelSize(R.dimen.notification_list_item_padding), holder.itemLayout.getPaddingRight(), holder.itemLayout.getPaddingBottom());
        }
        holder.titleView.setText(notification.getText());
        holder.labelView.setText(notification.getTypeText());
        // The timestamp is in seconds and Date takes milliseconds, hence the multiplication by
        // 1000.
        holder.dateView.setText(DateFormatUtils.formatYmdHm(context, new Date(notification.getTimestamp()*1000L)));

        return convertView;
    }

    public static class ViewHolder {
        public ImageView thumbnailView;
        public TextView titleView;
        public TextView labelView;
        public TextView dateView;
        public View mainItemLayout;
        public View itemLayout;
        public PicassoLoadingViewHoldCallback thumbnailCallback;
    }
}
