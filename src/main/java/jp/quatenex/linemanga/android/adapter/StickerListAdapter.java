/*
 * Binds mission stickers to rows that show a title, a description and an optional thumbnail. Each
 * row's views and a Picasso loading callback are cached once in a ViewHolder stored in the view
 * tag. The callback wraps the row's progress view, and each bind restarts it before the image
 * load.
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

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.data.MissionSticker;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;
import jp.quatenex.linemanga.android.utils.Utils;

public class StickerListAdapter extends ArrayAdapter<MissionSticker> {
	private LayoutInflater inflater = null;

	public static class ViewHolder {
		public ImageView bookImage;
		public TextView title;
		public TextView description;
		public PicassoLoadingViewHoldCallback imageCallback;
        public View progressView;
	}
	public StickerListAdapter(Context context){
		// ArrayAdapter(Context, int) starts with an empty list, and the layout id given here is
		// not used for drawing because getView inflates its own layout.
		super(context, R.layout.stamplist_item);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder;
		if( v == null ){
			v = inflater.inflate(R.layout.stamplist_item, null);
			holder = new ViewHolder();
			holder.bookImage = (ImageView)v.findViewById(jp.quatenex.linemanga.android.R.id.bookimg);
			holder.title = (TextView)v.findViewById(jp.quatenex.linemanga.android.R.id.title);
			holder.description = (TextView)v.findViewById(jp.quatenex.linemanga.android.R.id.description);
            holder.progressView = v.findViewById(jp.quatenex.linemanga.android.R.id.image_progress);
            // Created once per inflated row and reused whenever the row is recycled, so it always
            // refers to this row's progress view.
            holder.imageCallback = new PicassoLoadingViewHoldCallback(holder.progressView);
			v.setTag(holder);
		}else{
			holder = (ViewHolder)v.getTag();
		}
		MissionSticker item = getItem(position);
		holder.title.setText( item.title );
		holder.description.setText( item.description );
		// Tablets allow 3 description lines and phones 2; this is set on every bind, so recycled
		// rows keep the right limit.
		if (Utils.isTablet(getContext())) {
			holder.description.setMaxLines(3);
		} else {
			holder.description.setMaxLines(2);
		}

        // A null or empty URL hides the image without starting a load. Otherwise the loading state
        // is shown first, then Picasso loads into the same ImageView. Picasso replaces any earlier
        // request on that ImageView, so a recycled row does not receive an older image.
        if( TextUtils.isEmpty( item.thumbnail_url ) ){
            holder.bookImage.setVisibility(View.GONE);
        }else {
            holder.bookImage.setVisibility(View.VISIBLE);
            holder.imageCallback.showLoading();
            LineManga.getPicasso().load(item.thumbnail_url).into(holder.bookImage, holder.imageCallback);
        }

		return v;
	}
}
