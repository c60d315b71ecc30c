/*
 * Turns BookDTO items of the book, product and indies-product types into thumbnail cells for a
 * list adapter. The constructor used picks the layout: the two-argument form gives the horizontal
 * layout, and the four-argument form gives the vertical layout with shared-element transition
 * names. Items of other types are dropped as they are added, so getView only has to handle the
 * three supported types. Each bind first fills title, url, background color and caption text by
 * item type, then lets contentsType decide which text the caption shows. The image is sized from a
 * height computed once at construction, and a Picasso load is started through the callback stored
 * with the view. The public fields imageSize, showRanking, rankOffset, rankHighlightThreshold and
 * noFade are read on every bind, so a change to them shows on the next getView.
 */
package jp.quatenex.linemanga.android.adapter;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collection;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.IndiesProduct;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.ui.CustomItemContentsType;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;
import jp.quatenex.linemanga.android.utils.ThumbnailsUtil;
import jp.quatenex.linemanga.android.utils.Utils;
import jp.quatenex.linemanga.android.viewer.ui.epubview.AspectRatioImageView;

public class SimplePagerItemAdapter extends ArrayAdapter {
	/**
	 * Size asked of ThumbnailsUtil for BOOK items only; products and indies products take their
	 * own url fields.
	 */
	public ThumbnailsUtil.ImageSizeType imageSize = ThumbnailsUtil.ImageSizeType.MIDDLE;
	private int imageHeight;
	private int layoutRes;
	private Context context;
	/**
	 * A value of -1 in either this field or transitionOffset means no transition name is set; only
	 * the four-argument constructor changes them.
	 */
	private int transitionGroup = -1;
	private int transitionOffset = -1;
	private CustomItemContentsType contentsType;

	public boolean showRanking;
	/**
	 * Added to the 1-based position to give the shown rank, so a page that starts later in a
	 * ranking can continue its numbering.
	 */
	public int rankOffset;
	/**
	 * Ranks above this value get the ranking_after_4 color, and ranks at or below it get
	 * ranking_before_4.
	 */
	public int rankHighlightThreshold;
	public boolean noFade;

	public SimplePagerItemAdapter(Context context, CustomItemContentsType contentsType) {
		super(context, 0);
		layoutRes = R.layout.custom_horizon_pager_item;
		this.context = context;
		this.contentsType = contentsType;
		computeImageHeight();
	}

	public SimplePagerItemAdapter(Context context, CustomItemContentsType contentsType, int transitionGroup, int transitionOffset) {
		super(context, 0);
		layoutRes = R.layout.custom_vertical_pager_item;
		this.context = context;
		this.contentsType = contentsType;
		this.transitionGroup = transitionGroup;
		this.transitionOffset = transitionOffset;
		computeImageHeight();
	}

	/**
	 * The screen width, less both side margins and the viewerNum - 1 gaps between cells, is split
	 * evenly into cells, and the height is 0.63 of one cell's width. Example on a phone with
	 * screen 1080, side margin 32 and banner margin 16: 1080 - 64 - 16 = 1000, width 500, height
	 * 315. The value is stored at construction and not recomputed later.
	 */
	private void computeImageHeight() {
		int viewerNum;
		if (Utils.isTablet(this.context)) {
			viewerNum = 3;
		} else {
			viewerNum = 2;
		}

		float sideMargin = this.context.getResources().getDimension(R.dimen.common_side_margin);
		float bannerMargin = this.context.getResources().getDimension(R.dimen.banner_view_pager_margin);
		int adjustedWidth = (int) (Utils.getScreenWidth(context) - sideMargin * 2 - bannerMargin * (viewerNum - 1));
		float imageWidth = (float) adjustedWidth / viewerNum;
		this.imageHeight = (int) (imageWidth * 0.63f);

	}

	@Override
	public void add(Object object) {
		// A non-BookDTO object fails the cast with ClassCastException; a null passes the cast and
		// is dropped by addBookIfSupported.
		addBookIfSupported((BookDTO) object);
	}

	/**
	 * Null items and items of any other type are ignored silently rather than rejected.
	 */
	public final void addBookIfSupported(BookDTO item) {
		boolean supported = (item != null) && (item.getType() == ItemType.BOOK || item.getType() == ItemType.PRODUCT || item.getType() == ItemType.INDIES_PRODUCT);
		if (!supported) {
			return;
		}
		super.add(item);
	}

	@Override
	public void addAll(Collection collection) {
		// Each element goes through the type filter instead of super.addAll, so unsupported items
		// never reach the list; every accepted item is a separate ArrayAdapter.add.
		for (BookDTO item : (Collection<BookDTO>) collection) {
			addBookIfSupported(item);
		}
	}

	@Override
	public void addAll(Object[] array) {
		// The array itself must be a BookDTO[]; an Object[] holding BookDTOs still fails this
		// cast.
		BookDTO[] bookDTOs = (BookDTO[]) array;
		addAll(Arrays.asList(bookDTOs));
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		ViewHolder viewHolder;
		View v = view;
		if (v == null) {
			// With a null parent, the root's layout_ attributes from XML are not applied; only the
			// child views keep their layout params.
			v = LayoutInflater.from(getContext()).inflate(layoutRes, null);
			viewHolder = new ViewHolder();
			viewHolder.image = (ImageView) v.findViewById(jp.quatenex.linemanga.android.R.id.image);
			viewHolder.title = (TextView) v.findViewById(jp.quatenex.linemanga.android.R.id.title);
			viewHolder.caption = (TextView) v.findViewById(jp.quatenex.linemanga.android.R.id.caption);
			viewHolder.rankingText = (TextView) v.findViewById(jp.quatenex.linemanga.android.R.id.ranking_text);
			// The callback is created once per inflated view and reused on every later bind of
			// that view.
			viewHolder.imageCallback = new PicassoLoadingViewHoldCallback(viewHolder.image);
			v.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) v.getTag();
		}
		// The name is set on every bind, so it reflects the position this view currently
		// shows. Example: with contentsType null, group 2, offset 10 and
		// position 3, the name is "2_13".
		if (transitionGroup != -1 && transitionOffset != -1) {
			String contentTypeString = "";
			if (contentsType != null) {
				contentTypeString = contentsType.toString() + "_";
			}
			ViewCompat.setTransitionName(viewHolder.image, contentTypeString + transitionGroup + "_" + (position + transitionOffset));
		}

		BookDTO item = (BookDTO) getItem(position);

		// These defaults stand when the type matches no case: the title is null and the empty url
		// makes the image invisible.
		String title = null;
		String url = "";
		String bgColor = null;
		boolean noImage = false;
		String caption = null;
		String freeText = "";
		String genreName = "";

		switch (item.getType()) {
		case BOOK:
			Book book = item.getBook();
			title = book.getDisplayName();
			// If no url exists for the requested size, the book's single thumbnail field is used
			// instead.
			url = ThumbnailsUtil.getImageUrl(book.thumbnails, imageSize);
			if (TextUtils.isEmpty(url)) {
				url = book.thumbnail;
			}
			String bgc = null;
			if (book.thumbnails != null) {
				bgc = book.thumbnails.getBackgroundColor();
			}
			bgColor = TextUtils.isEmpty(bgc) ? "#FFFFFF" : bgc;
			noImage = book.isNoImage;
			genreName = book.genreName;
			break;
		case PRODUCT:
			Product product = item.getProduct();
			title = product.name;
			// Only periodic products use the landscape thumbnail; other products fall back to
			// product.thumbnail. The background color is still read from the landscape color field
			// in either case.
			url = product.is_periodic ? product.thumbnailPeriodicLandscape1 : "";
			if (TextUtils.isEmpty(url)) {
				url = product.thumbnail;
			}
			bgColor = product.thumbnailPeriodicLandscape1BackgroundColor;
			bgColor = TextUtils.isEmpty(bgColor) ? "#FFFFFF" : bgColor;
			noImage = product.isNoImage;
			caption = product.caption;
			int num = product.campaignBookCount;
			// The campaign book count is passed as a string into the free_now format; only PRODUCT
			// items fill freeText, so other types show an empty caption under the free-ranking
			// types.
			freeText = context.getString(R.string.free_now, String.valueOf(num));
			genreName = product.genre_name;
			break;
		case INDIES_PRODUCT:
			IndiesProduct indiesProduct = item.getIndiesProduct();
			title = indiesProduct.getName();
			url = indiesProduct.getThumbnail();
			// genreName is set to this same combined text, so the content types that show genre
			// names also show genre plus author for indies items; noImage stays false for them.
			caption = indiesProduct.getGenreName() + context.getString(R.string.space_for_spannable) + indiesProduct.getAuthorName();
			bgColor = "#FFFFFF";
			genreName = caption;
			break;
		default:
			break;
		}

		viewHolder.title.setText(title);
		// The caption view may be missing from the inflated layout. For any contentsType not
		// listed below, the caption text is not touched on this bind.
		if (viewHolder.caption != null) {
			if (contentsType == CustomItemContentsType.HOME_FREE_BOOK_RANKING || contentsType == CustomItemContentsType.STORE_BOOK_NEW_FREE) {
				viewHolder.caption.setText(freeText);
			} else if (contentsType == CustomItemContentsType.HOME_CUSTOM_TAG ||
					contentsType == CustomItemContentsType.PERIODIC_TAG_NORMAL ||
					contentsType == CustomItemContentsType.HOME_ITEM_PERIODIC_RECOMMEND ||
					contentsType == CustomItemContentsType.PERIODIC_LATEST_CHECKED_PERIODIC ||
					contentsType == CustomItemContentsType.PERIODIC_TAG_CARD ||
					contentsType == CustomItemContentsType.PERIODIC_NEW) {
				viewHolder.caption.setText(caption);
			} else if (contentsType == CustomItemContentsType.INDIES_HEATING_UP
					|| contentsType == CustomItemContentsType.INDIES_RECENT
					|| contentsType == CustomItemContentsType.INDIES_UPDATE
					|| contentsType == CustomItemContentsType.INDIES_RANKING
					|| contentsType == CustomItemContentsType.INDIES_TAG_NORMAL
					|| contentsType == CustomItemContentsType.HOME_BOOK_RECOMMEND
					|| contentsType == CustomItemContentsType.STORE_BOOK_NEW
					|| contentsType == CustomItemContentsType.STORE_CUSTOM_TAG
					|| contentsType == CustomItemContentsType.STORE_BOOK_RANKING
					|| contentsType == CustomItemContentsType.PERIODIC_RANKING
					|| contentsType == CustomItemContentsType.HOME_BOOK_WEEKLY_RANKING
					|| contentsType == CustomItemContentsType.HOME_LATEST_CHECKED_BOOK
					|| contentsType == CustomItemContentsType.HOME_ITEM_BOOK_RECOMMEND
					) {
				viewHolder.caption.setText(genreName);
			}
		}

		// AspectRatioImageView sets its own height; other image views get the computed height
		// written into their existing layout params.
		if (!(viewHolder.image instanceof AspectRatioImageView) && imageHeight > 0) {
			ViewGroup.LayoutParams layoutParams = viewHolder.image.getLayoutParams();
			layoutParams.height = imageHeight;
		}
		// noImage wins over any url. With noFade set, no load is started; any pending load is
		// cancelled and the image cleared.
		if (noImage) {
			viewHolder.image.setVisibility(View.VISIBLE);
			if (!noFade) {
				LineManga.getPicasso().load((String) null).into(viewHolder.image, viewHolder.imageCallback);
			} else {
				LineManga.getPicasso().cancelRequest(viewHolder.image);
				viewHolder.image.setImageDrawable(null);
			}
		} else if (!TextUtils.isEmpty(url)) {
			viewHolder.image.setVisibility(View.VISIBLE);
			// The shared callback is reset on each bind: loading state, background color and
			// default-thumbnail flag are set before the load that will report to it.
			viewHolder.imageCallback.showLoading();
			viewHolder.imageCallback.setBackgroundColor(bgColor);
			viewHolder.imageCallback.useDefaultThumbnail = !noFade;
			LineManga.getPicasso().load(url).noFade().into(viewHolder.image, viewHolder.imageCallback);
		} else {
			// INVISIBLE keeps the image's space, so cells without an image keep the same height as
			// the others.
			viewHolder.image.setVisibility(View.INVISIBLE);
		}

		if (viewHolder.rankingText != null) {
			if (showRanking) {
				// Example: position 0 with rankOffset 10 gives rank 11; with
				// rankHighlightThreshold 3 it gets the ranking_after_4 color.
				int rank = position + 1 + rankOffset;
				viewHolder.rankingText.setVisibility(View.VISIBLE);
				viewHolder.rankingText.setText(String.valueOf(rank));
				if (rank > rankHighlightThreshold) {
					viewHolder.rankingText.setBackgroundColor(context.getResources().getColor(R.color.ranking_after_4));
				} else {
					viewHolder.rankingText.setBackgroundColor(context.getResources().getColor(R.color.ranking_before_4));
				}
			} else {
				viewHolder.rankingText.setVisibility(View.GONE);
			}

		}

		return v;
	}

	/**
	 * Stored as the row view's tag so a recycled view skips the findViewById lookups.
	 */
	static class ViewHolder {
		public ImageView image;
		public TextView title;
		public TextView caption;
		public PicassoLoadingViewHoldCallback imageCallback;
		public TextView rankingText;
	}
}
