/*
 * Shows search results as list rows, holding BookDTO entries and dropping any that are null or not
 * a book, product or indies product. getView reuses row views through a ViewHolder tag and fills
 * each row according to the entry's type. When a SearchItem was supplied, getView asks for the
 * next page once the list shows one of its last four rows. loadNextPage then runs a
 * SearchProductListLoadTask for currentPage + 1, appends the converted items and reports progress
 * to the optional listener. The loading, hasMore and currentPage fields are shared between
 * getView, loadNextPage and the task callbacks, and keep the paging in step.
 */
package jp.quatenex.linemanga.android.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.IndiesProduct;
import jp.quatenex.linemanga.android.data.Item;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.data.ResultList;
import jp.quatenex.linemanga.android.data.SearchItem;
import jp.quatenex.linemanga.android.task.AsyncResult;
import jp.quatenex.linemanga.android.task.SearchProductListLoadTask;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;
import jp.quatenex.linemanga.android.utils.ThumbnailsUtil;
import jp.quatenex.linemanga.android.utils.ThumbnailsUtil.ImageSizeType;
import jp.quatenex.linemanga.android.utils.Utils;

public class SearchProductLoadAdapter extends ArrayAdapter {
	private LayoutInflater inflater = null;
	private SearchItem searchItem;
	private SearchProductListLoadTask loadTask;
	private Context context;
	private boolean hasMore;
	/**
	 * May be null; every callback below checks for null before calling it.
	 */
	public LoadingAdapterEventListener listener;
	/**
	 * True from the task's onPreExecute until onPostExecute or onCancelled; getView and
	 * loadNextPage both check it so that only one page request is made at a time.
	 */
	public boolean loading;
	/**
	 * Stays -1 until the first successful page, then holds the number of accepted entries after
	 * each page. Items that were filtered out are not counted.
	 */
	public int loadedCount = -1;
    /**
     * Starts at 0, so the first loadNextPage requests page 1. After each successful load it takes
     * the page number reported by the result.
     */
    public int currentPage;
    
    /**
     * Caches the row's child views in the row's tag so recycled rows skip findViewById.
     * imageCallback is built once for the row's thumbnail and is reused for every image load into
     * it.
     */
    public static class ViewHolder
	{
        public ImageView thumbnail;
        public TextView title;
        public TextView label;
        public TextView author;
        public TextView magazine;
        public TextView latestInfo;
        public TextView iine;
        public RatingBar rating;
        public TextView valuationCount;
        public PicassoLoadingViewHoldCallback imageCallback;
    }
    
    public static interface LoadingAdapterEventListener
	{
		void onLoadStarted();
		
		void onLoadFinished();
		
		void onLoadFailed(Exception exception);
		
		void onLoadCancelled();
	}
    
	@SuppressWarnings("unchecked")
	@Override
	public void add(Object object) {
        // The cast throws ClassCastException for anything that is not a BookDTO. Valid entries go
        // through the same type filter as every other add path.
        addValidItem((BookDTO)object);
    }
	
	@Override
	public void addAll(Object[] items) {
        // The array's runtime type must be BookDTO[]. Otherwise the cast fails, even if every
        // element is a BookDTO.
        addAll(Arrays.asList((BookDTO[])items));
    }
	
	/**
	 * With no SearchItem, getView never starts paging, and indies rows show the genre after the
	 * like count.
	 */
	public SearchProductLoadAdapter(Context context) {
        super(context, 0, new ArrayList<BookDTO>());
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        searchItem = null;
    }
	
	/**
	 * A non-null item makes getView page automatically and gives loadNextPage its search query.
	 */
	public SearchProductLoadAdapter(Context context, SearchItem item)
    {
        super(context, 0, new ArrayList<BookDTO>());
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        searchItem = item;
        this.context = context;
    }
	
	public final void addValidItem(BookDTO book)
	{
        // Entries of any other ItemType are dropped silently, and so are nulls. getView therefore
        // normally sees only these three types.
        boolean isValid = book != null && (book.getType() == ItemType.BOOK || book.getType() == ItemType.PRODUCT || book.getType() == ItemType.INDIES_PRODUCT);
        if(isValid)
            super.add(book);
    }
	
	@Override
	public void addAll(Collection items) {
        Iterator iterator = items.iterator();
        // Walks the collection one entry at a time so that each one passes the type filter, rather
        // than being bulk-added by the superclass.
        do
        {
            if(!iterator.hasNext())
                break;
            BookDTO book = (BookDTO)iterator.next();
            addValidItem(book);
        } while(true);
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(searchItem != null)
        {
            // Triggers when the row is one of the last four. For example, with 20 entries,
            // positions 16 to 19 qualify. hasMore starts false, so automatic paging only begins
            // after an explicit loadNextPage has reported a next page.
            boolean isLoadingPosition = position > -5 + getCount();
            if(isLoadingPosition && !loading && hasMore)
                loadNextPage();
        }
		ViewHolder holder = null;
		if(convertView == null)
		{
			// Inflated with no parent, so the layout's root layout parameters are not applied
			// against the list.
			convertView = inflater.inflate(R.layout.search_product_item, null);
            holder = new ViewHolder();
            holder.thumbnail = (ImageView)convertView.findViewById(jp.quatenex.linemanga.android.R.id.book_img);
            holder.title = (TextView)convertView.findViewById(jp.quatenex.linemanga.android.R.id.title);
            holder.label = (TextView)convertView.findViewById(jp.quatenex.linemanga.android.R.id.label);
            holder.author = (TextView)convertView.findViewById(jp.quatenex.linemanga.android.R.id.author);
            holder.magazine = (TextView)convertView.findViewById(jp.quatenex.linemanga.android.R.id.magazin);
            holder.latestInfo = (TextView)convertView.findViewById(jp.quatenex.linemanga.android.R.id.latest_info);
            holder.iine = (TextView)convertView.findViewById(jp.quatenex.linemanga.android.R.id.iine);
            holder.rating = (RatingBar)convertView.findViewById(jp.quatenex.linemanga.android.R.id.rating);
            holder.valuationCount = (TextView)convertView.findViewById(jp.quatenex.linemanga.android.R.id.valuation_count);
            holder.imageCallback = new PicassoLoadingViewHoldCallback(holder.thumbnail);
            convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		BookDTO book = (BookDTO)getItem(position);
        ItemType book_type = book.getType();
        switch(book_type)
        {
	        case BOOK :
				Book data = book.getBook();
				holder.title.setEllipsize(TruncateAt.MIDDLE);
				holder.title.setText(data.getDisplayName());
				holder.label.setVisibility(View.VISIBLE);
	            String label = null;
	            // Chooses the label: periodic light novel gives serial_novel, other periodic gives
	            // serial_comic_search_label, non-periodic light novel gives novel, and anything
	            // else gives comic.
	            if(data == null)
	                label = null;
	            else
	            if(data.is_periodic)
	            {
	                if(data.is_light_novel)
	                    label = getContext().getString(R.string.serial_novel);
	                else
	                    label = getContext().getString(R.string.serial_comic_search_label);
	            } else
	            if(data.is_light_novel)
	                label = getContext().getString(R.string.novel);
	            else
	                label = getContext().getString(R.string.comic);
	            if(TextUtils.isEmpty(label))
	                holder.label.setVisibility(View.GONE);
	            else
	                holder.label.setText(label);
	            holder.author.setText(data.authorName);
	            if(TextUtils.isEmpty(data.magazineName))
	            {
	                holder.magazine.setVisibility(View.GONE);
	            } else
	            {
	                holder.magazine.setText(data.magazineName);
	                holder.magazine.setVisibility(View.VISIBLE);
	            }
	            // Books never show these. They are hidden explicitly because a recycled row may
	            // still have them visible from a product.
	            holder.latestInfo.setVisibility(View.GONE);
	            holder.iine.setVisibility(View.GONE);
	            if(data.isNoImage)
	            {
	                // Cancelling any pending Picasso load for this recycled view stops an older
	                // request from replacing the default thumbnail later.
	                LineManga.getPicasso().cancelRequest(holder.thumbnail);
	                holder.thumbnail.setVisibility(View.VISIBLE);
	                holder.thumbnail.setImageResource(R.drawable.home_store_default_thumbnail1);
	            } else
	            {
	                // Tries the middle-size URL from the thumbnails set first, and falls back to
	                // the single thumbnail field. If both are empty, loadImage hides the image.
	                String imageUrl = ThumbnailsUtil.getImageUrl(data.thumbnails, ImageSizeType.MIDDLE);
	                if(TextUtils.isEmpty(imageUrl))
	                    imageUrl = data.thumbnail;
	                String bgColor = data.thumbnails == null ? null : data.thumbnails.getBackgroundColor();
	                // White is used when the thumbnail set is absent or gives no background color.
	                if(TextUtils.isEmpty(bgColor))
	                    bgColor = "#FFFFFF";
	                holder.imageCallback.setBackgroundColor(bgColor);
	                holder.imageCallback.useDefaultThumbnail = true;
	                loadImage(imageUrl, holder.thumbnail, holder.imageCallback);
	            }
	            holder.rating.setVisibility(View.VISIBLE);
	            holder.rating.setRating(data.getFloorValuation());
	            holder.valuationCount.setVisibility(View.VISIBLE);
	            // Wraps the formatted rating count in the parentheses format string, for example
	            // "(1,234)" if formatNumber adds grouping.
	            holder.valuationCount.setText(context.getString(R.string.parentheses, Utils.formatNumber(data.valuationCount)));
				break;
			case PRODUCT :
				Product product = book.getProduct();
				holder.title.setEllipsize(TruncateAt.END);
				holder.title.setText(product.name);
	            String label2 = null;
	            if(product == null)
	                label2 = null;
	            else
	            if(product.is_periodic)
	            {
	                if(product.is_light_novel)
	                    label2 = getContext().getString(R.string.serial_novel);
	                else
	                    label2 = getContext().getString(R.string.serial_comic_search_label);
	            } else
	            if(product.is_light_novel)
	                label2 = getContext().getString(R.string.novel);
	            else
	                label2 = getContext().getString(R.string.comic);
	            if(TextUtils.isEmpty(label2))
	            {
	                holder.label.setVisibility(View.GONE);
	            } else
	            {
	                holder.label.setText(label2);
	                holder.label.setVisibility(View.VISIBLE);
	            }
	            holder.author.setText(product.author_name);
	            if(TextUtils.isEmpty(product.magazine_name))
	            {
	                holder.magazine.setVisibility(View.GONE);
	            } else
	            {
	                holder.magazine.setText(product.magazine_name);
	                holder.magazine.setVisibility(View.VISIBLE);
	            }
	            // Without a distribution count the latest-info line is hidden. Otherwise it is
	            // formatted with the distribution_to string.
	            if(product.getDistributionCount() == null)
	            {
	                holder.latestInfo.setVisibility(View.GONE);
	            } else
	            {
	                holder.latestInfo.setText(getContext().getString(R.string.distribution_to, new Object[] {
	                    product.getDistributionCount()
	                }));
	                holder.latestInfo.setVisibility(View.VISIBLE);
	            }
	            // Periodic products show the like count in place of the star rating and valuation
	            // count. Non-periodic products show the reverse.
	            if(product.is_periodic)
	            {
	                holder.iine.setText(Utils.formatNumber(product.iineCount));
	                holder.iine.setVisibility(View.VISIBLE);
	                holder.rating.setVisibility(View.GONE);
	                holder.valuationCount.setVisibility(View.GONE);
	            } else
	            {
	                holder.iine.setVisibility(View.GONE);
	                holder.rating.setVisibility(View.VISIBLE);
	                holder.rating.setRating(product.getFloorValuation());
	                holder.valuationCount.setVisibility(View.VISIBLE);
	                holder.valuationCount.setText(context.getString(R.string.parentheses, Utils.formatNumber(product.valuationCount)));
	            }
	            if(product.isNoImage)
	            {
	                LineManga.getPicasso().cancelRequest(holder.thumbnail);
	                holder.thumbnail.setVisibility(View.VISIBLE);
	                holder.thumbnail.setImageResource(R.drawable.home_store_default_thumbnail1);
	            } else
	            {
	                String imageUrl = ThumbnailsUtil.getImageUrl(product.thumbnails, ImageSizeType.MIDDLE);
	                if(TextUtils.isEmpty(imageUrl))
	                    imageUrl = product.thumbnail;
	                String bgColor = product.thumbnails == null ? null : product.thumbnails.getBackgroundColor();
	                if(TextUtils.isEmpty(bgColor))
	                    bgColor = "#FFFFFF";
	                holder.imageCallback.setBackgroundColor(bgColor);
	                holder.imageCallback.useDefaultThumbnail = true;
	                loadImage(imageUrl, holder.thumbnail, holder.imageCallback);
	            }
				break;
			case INDIES_PRODUCT :
				IndiesProduct indiesProduct = book.getIndiesProduct();
				holder.title.setEllipsize(TruncateAt.END);
				holder.title.setText(indiesProduct.getName());
				holder.label.setText(R.string.indies);
				holder.label.setVisibility(View.VISIBLE);
				holder.magazine.setVisibility(View.GONE);
				holder.latestInfo.setVisibility(View.GONE);
				holder.author.setVisibility(View.VISIBLE);
				holder.author.setText(indiesProduct.getAuthorName());
	            // Outside a search, the like count is followed by the space_for_spannable string
	            // and the genre name. In search results only the count is shown.
	            if(searchItem == null)
	            {
	                String info = (new StringBuilder()).append(Utils.formatNumber(indiesProduct.getIineCount())).append(context.getResources().getString(R.string.space_for_spannable)).toString();
	                String text = new StringBuilder().append(info).append(indiesProduct.getGenreName()).toString();
	                holder.iine.setText(text);
	            } else
	            {
	                holder.iine.setText(Utils.formatNumber(indiesProduct.getIineCount()));
	            }
	            holder.iine.setVisibility(View.VISIBLE);
	            holder.rating.setVisibility(View.GONE);
	            holder.valuationCount.setVisibility(View.GONE);
	            // Indies rows go straight to loadImage, which hides the thumbnail when the URL is
	            // empty.
	            holder.imageCallback.useDefaultThumbnail = true;
	            loadImage(indiesProduct.getThumbnail(), holder.thumbnail, holder.imageCallback);
	            break;
				// Blanks the text fields and hides the thumbnail and like count for any other type
				// that reaches getView.
				default :
				holder.title.setEllipsize(TruncateAt.END);
				holder.title.setText("");
				holder.label.setText("");
				holder.author.setText("");
				holder.magazine.setText("");
				holder.latestInfo.setText("");
				holder.thumbnail.setVisibility(View.GONE);
				holder.iine.setVisibility(View.GONE);
				break;
        }
        return convertView;
	}

	/**
	 * An empty or null URL hides the view. Otherwise the view is shown, the callback's loading
	 * state is turned on, and Picasso loads the image without a fade and reports to the callback.
	 */
	private static void loadImage(String url, ImageView imageView, PicassoLoadingViewHoldCallback listener)
    {
        if(TextUtils.isEmpty(url))
        {
            imageView.setVisibility(View.GONE);
        } else
        {
            imageView.setVisibility(View.VISIBLE);
            listener.showLoading();
            LineManga.getPicasso().load(url).noFade().into(imageView, listener);
        }
    }
	
	/**
	 * Returns false without doing anything while a page is loading or the previous task is still
	 * running. It returns true once a new task has been started.
	 */
	public final boolean loadNextPage()
	{
		if(loading)
			return false;
		if(loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING)
			return false;
		// Captures currentPage + 1 now; currentPage itself changes only when the result arrives.
		loadTask = new SearchProductListLoadTask(getContext(), searchItem, currentPage + 1)
		{
			@Override
			protected void onPostExecute(AsyncResult result)
			{
				super.onPostExecute(result);
				// On success, the adapter takes hasMore and currentPage from the result list. Each
				// Item is converted to a BookDTO and passed through the type filter.
				if(!result.hasError())
				{
					ResultList list = (ResultList)result.data;
					hasMore = list.hasNext();
					currentPage = list.getCurrentPage();
					for (Object object : list) {
						Item item = (Item)object;
						BookDTO book = BookDTO.getBookDTO(item);
						addValidItem(book);
					}

					// Updated only on success, so a failed page leaves the previous count.
					loadedCount = getCount();
				} else
				if(listener != null)
					listener.onLoadFailed(result.error);
				// Called after both success and failure, so onLoadFailed is always followed by
				// onLoadFinished. loading is cleared only after the listener has run.
				if(listener != null)
            		listener.onLoadFinished();
				loading = false;
			}

			@Override
			protected void onPreExecute()
			{
				// Set before the listener is told, so a getView triggered by onLoadStarted will
				// not start a second request.
				loading = true;
				super.onPreExecute();
				if(listener != null)
					listener.onLoadStarted();
			}

			@Override
			protected void onCancelled(AsyncResult result)
			{
				// A cancelled task clears the loading flag and calls onLoadCancelled, but not
				// onLoadFinished. Paging can then be retried.
				loading = false;
				if(listener != null)
					listener.onLoadCancelled();				
			}
		};
		// Runs on the shared thread pool rather than AsyncTask's default serial executor, and
		// passes no parameters.
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		return true;
	}
}
