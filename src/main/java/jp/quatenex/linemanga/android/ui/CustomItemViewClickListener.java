/*
 * Callbacks for taps on content-list items, section headers, banners and books. The pagers shown
 * call onItemClick, onItemViewClick, onBookClick and onBookImageClick, passing the section type
 * and item type of the tapped entry.
 */
package jp.quatenex.linemanga.android.ui;

import android.view.View;
import android.widget.ImageView;

import jp.quatenex.linemanga.android.data.BannerData;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.ItemType;

public interface CustomItemViewClickListener {
    void onItemClick(int position, CustomItemContentsType contentstype, ItemType type, Object dto, String bookId);

    void onItemViewClick(int position, CustomItemContentsType contentstype, ItemType type, Object dto, String bookId, View view);

    void onContentsClick(CustomItemContentsType contentstype, String title, String contentsId, ItemType type);

    void onBannerClick(int position, CommonBannerPager.BannerItemType type, BannerData bannerData);

    void onBookClick(Book book);

    void onBookImageClick(Book book, ImageView imageView);
}
