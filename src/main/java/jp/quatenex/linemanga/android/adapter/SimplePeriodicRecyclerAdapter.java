/*
 * Binds a list of BookDTO items into RecyclerView thumbnail cells with a title and a caption,
 * handling the indies-product and product types. Other types bind with a null title and caption
 * and no image. The list passed to the constructor is kept by reference, so the caller changes it
 * and notifies the adapter itself. Clicks are passed to itemClickListener with the position and
 * item captured at bind time. Every image load gets a new ThumbCallback that clears the color
 * shown behind the image once the load finishes.
 */
package jp.quatenex.linemanga.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;

import java.util.ArrayList;
import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.IndiesProduct;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.Product;

public class SimplePeriodicRecyclerAdapter extends RecyclerView.Adapter {

	private List<BookDTO> items = new ArrayList<>();
	private Context context;
	/**
	 * Read when a click happens, not at bind, so it can be set or replaced after binding.
	 */
	public OnItemClickListener itemClickListener;

	public SimplePeriodicRecyclerAdapter(Context context, List<BookDTO> items) {
		this.context = context;
		this.items = items;
	}

	/**
	 * The background color set before a load shows behind the image while it loads; both success
	 * and error reset it to transparent so it does not frame the finished image.
	 */
	class ThumbCallback implements Callback {

		private ImageView image;

		public ThumbCallback(ImageView image) {
			this.image = image;
		}

		private void clear() {
			if (image != null) {
				image.setBackgroundColor(Color.TRANSPARENT);
			}
		}

		@Override
		public final void onSuccess() {
			clear();
		}

		@Override
		public final void onError() {
			clear();
		}
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
		if (!(holder instanceof MyViewHolder)) {
			return;
		}
		final MyViewHolder viewHolder = (MyViewHolder) holder;
		final BookDTO item = items.get(position);
		String title = null;
		String url = "";
		String bgColor = null;
		String caption = null;

		if (viewHolder.itemView != null) {
			// A new listener is attached on every bind, so a reused view always reports the
			// position and item of its latest bind.
			viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (itemClickListener != null) {
						itemClickListener.onItemClick(position, item);
					}
				}
			});
		}

		switch (item.getType()) {
			case INDIES_PRODUCT:
				IndiesProduct indiesProduct = item.getIndiesProduct();
				title = indiesProduct.getName();
				url = indiesProduct.getThumbnail();
				// The indies background color is read only when a thumbnail url exists; with a
				// null url, bgColor stays null.
				if (url != null) {
					bgColor = indiesProduct.getBackgroundColor();
				}
				caption = indiesProduct.getGenreName();
				break;
			case PRODUCT:
				Product product = item.getProduct();
				title = product.name;
				url = product.thumbnailPeriodicLandscape1;
				// The color is paired with the url it belongs to: the landscape thumbnail uses its
				// own background color, and the plain thumbnail uses product.backgroundColor.
				if(TextUtils.isEmpty(url)){
					url = product.thumbnail;
					bgColor = product.backgroundColor;
				} else {
					bgColor = product.thumbnailPeriodicLandscape1BackgroundColor;
				}
				caption = product.caption;
				break;
			default:
				break;
		}

		viewHolder.title.setText(title);
		viewHolder.caption.setText(caption);
		// The caption is shown on every bind, even when its text is null.
		viewHolder.caption.setVisibility(View.VISIBLE);
		// With an empty url any pending load is cancelled and the image cleared.
		if (!TextUtils.isEmpty(url)) {
			viewHolder.image.setVisibility(View.VISIBLE);
			try {
				viewHolder.image.setBackgroundColor(Color.parseColor(bgColor));
			} catch (Exception e) {
				// a missing or malformed color leaves the background as it is
			}
			// A new ThumbCallback is made per load, bound to this holder's image view.
			LineManga.getPicasso().load(url).into(viewHolder.image, new ThumbCallback(viewHolder.image));
		} else {
			LineManga.getPicasso().cancelRequest(viewHolder.image);
			viewHolder.image.setImageDrawable(null);
		}
	}

	@Override
	public int getItemCount() {
		// An empty list gives a count of 0, so onBindViewHolder is not called for any position.
		if (CollectionUtils.isEmpty(items)) {
			return 0;
		} else {
			return items.size();
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The view is inflated against the parent without attaching, so the RecyclerView adds it
		// and the root layout params come from the parent type.
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_horizon_pager_item, parent, false);
		return new MyViewHolder(v);
	}

	public class MyViewHolder extends RecyclerView.ViewHolder {
		public ImageView image;
		public TextView title;
		public TextView caption;
		public TextView rankingText;

		public MyViewHolder(View v) {
			super(v);
			image = (ImageView) v.findViewById(jp.quatenex.linemanga.android.R.id.image);
			title = (TextView) v.findViewById(jp.quatenex.linemanga.android.R.id.title);
			caption = (TextView) v.findViewById(jp.quatenex.linemanga.android.R.id.caption);
			rankingText = (TextView) v.findViewById(jp.quatenex.linemanga.android.R.id.ranking_text);
		}

	}

	public interface OnItemClickListener {
		void onItemClick(int position, BookDTO book);
	}
}
