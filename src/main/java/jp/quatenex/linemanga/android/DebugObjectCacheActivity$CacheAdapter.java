package jp.quatenex.linemanga.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.cache.CacheManager;
import jp.quatenex.linemanga.android.cache.CacheUtil;
import jp.quatenex.linemanga.android.cache.CachedObject;

/**
 * Lists the keys of the object cache.
 */
public class DebugObjectCacheActivity$CacheAdapter extends ArrayAdapter<String>  {

  /**
   * The context.
   */
  private final Context context;

  /**
   * The keys.
   */
  List<String> keys;
  
  /**
   * The item layout id.
   */
  private int itemLayoutId;
  
  /**
   * Instantiates a new cache adapter.
   * 
   * @param context            the context
   * @param keys            the keys
   */
  public DebugObjectCacheActivity$CacheAdapter(final Context context, final List<String> keys) {
    // The keys list is handed to ArrayAdapter, so removing from it changes what the adapter shows.
    super(context, R.layout.debug_object_cache_item, keys);
    this.context = context;
    this.keys = keys;
    this.itemLayoutId = R.layout.debug_object_cache_item;
  }

  /*
   * (non-Javadoc)
   * @see android.widget.ArrayAdapter#getView(int, android.view.View,
   * android.view.ViewGroup)
   */
  @Override
  public View getView(final int position, final View convertView, final ViewGroup parent) {
    View view = null;
    DebugObjectCacheActivity$CacheAdapter$ViewHolder holder;

    if (convertView == null) {
      // If no convert view is provided, we need to manually inflate a new instance
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      view = inflater.inflate(itemLayoutId, parent, false);

      holder = new DebugObjectCacheActivity$CacheAdapter$ViewHolder();
      holder.cacheKeyView = (TextView) view.findViewById(R.id.cache_key);
      holder.clearView = (TextView) view.findViewById(R.id.clear);
      
      view.setTag(holder);
    } else {
      // Otherwise, we can just get a reference to the ViewHolder again
      view = convertView;
      holder = (DebugObjectCacheActivity$CacheAdapter$ViewHolder) view.getTag();
    }
    final String key = keys.get(position);

    holder.cacheKeyView.setText(key);
    
    // The key rides on the view tag, so a click on a recycled row removes that row's current key.
    holder.clearView.setTag(key);
    
    final CacheManager manager = CacheUtil.getCacheManager(context);
    holder.clearView.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        manager.removeCache(v.getTag().toString());
        // Removes the entry from both the cache and the shared list, then redraws the list.
        keys.remove(v.getTag().toString());
        notifyDataSetChanged();
      }
    }) ;
    
    // Looked up on every bind; the holder only caches the key and clear views when the row is
    // inflated.
    holder.expiredView = (TextView) view.findViewById(R.id.expired);
    holder.expiredView.setText("");
    try{
    	// A missing entry or an IOException leaves the expiry text blank.
    	String content = manager.diskCache.readString(key);
    	if(content != null){
	    	Gson gson = new Gson();
	    	
	    	CachedObject obj = gson.fromJson(content, CachedObject.class);
	    	Boolean expired = false;
	    	// lastVolume is read as epoch seconds. With lastPage >= 0, a lastVolume earlier than
	    	// now counts as expired.
	    	if(obj.lastPage >= 0 && obj.lastVolume < (int) (System.currentTimeMillis()/1000L)){
	    		expired = true;
	    	}
	    	if(expired){
	    		holder.expiredView.setText("Expired");
	    	}else{
	    		// Seconds become milliseconds: lastVolume 1000 gives 1,000,000 ms.
	    		holder.expiredView.setText("Expire: " + DebugObjectCacheActivity.formatTimestamp(obj.lastVolume*1000L));
	    	}
    	}
	}catch (IOException e) {
			
	}
    
    holder.fileSizeView = (TextView) view.findViewById(R.id.file_size);
    String filePath = CacheUtil.getCacheFilePath(context, key);
    File f = new File(filePath);
    // The size text is shown only when the file exists.
    if(f.exists()){
    	long size = f.length();
    	holder.fileSizeView.setText("File size: " + size + " bytes");
    }else{
    	holder.fileSizeView.setText("");
    }
    return view;
  }

}
