package jp.quatenex.linemanga.android;

import android.widget.TextView;

/**
 * The ViewHolder pattern caches the TextView for each row in the ListView.
 */
class DebugObjectCacheActivity$CacheAdapter$ViewHolder
{
  /**
   * Filled once when a row is inflated. The expired and size views are set again on every bind.
   */
  TextView cacheKeyView;
  TextView clearView;
  TextView expiredView;
  TextView fileSizeView;
}
