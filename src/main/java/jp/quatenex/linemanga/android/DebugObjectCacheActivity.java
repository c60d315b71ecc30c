/*
 * Debug screen listing the entries of the app's disk object cache. onCreate turns the file names
 * in the cache directory into keys and hands them to a CacheAdapter on the list view.
 * formatTimestamp prints millisecond times in the pattern year-month-day hour:minute.
 */
package jp.quatenex.linemanga.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.cache.CacheUtil;

public class DebugObjectCacheActivity extends Activity{

  private ListView cacheListView;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.debug_object_cache_activity);
    
    cacheListView = (ListView)findViewById(R.id.list);
    
    File cacheDir = CacheUtil.getCacheManager(this).diskCache.diskLruCache.getDirectory();
    List<String> keys = new ArrayList<String>();
    // An absent directory leaves the key list empty, so the screen shows no rows.
    if(cacheDir != null && cacheDir.exists()){
	    for(String cacheName: cacheDir.list()){
	    	// Only names ending in ".0" count, and ".0" is removed; for example, "abc.0" becomes
	    	// the key "abc".
	    	if(cacheName != null && cacheName.endsWith(".0"))
	    		keys.add(cacheName.replace(".0", ""));
	    }
    }
    
    DebugObjectCacheActivity$CacheAdapter cacheAdapter = new DebugObjectCacheActivity$CacheAdapter(this, keys);
    cacheListView.setAdapter(cacheAdapter);
  }

  static String formatTimestamp(long timestamp) {
    // This text is returned unchanged if formatting throws.
    String formattedDate = "invalid";
    try {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
      Date dt = new Date(timestamp);
      formattedDate = sdf.format(dt);
    } catch (Exception e) {

    }
    return formattedDate;
  }
}
