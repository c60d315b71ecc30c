/*
 * Sorts books ascending by subtracting their int fields.
 */
package jp.quatenex.linemanga.android.utils;

import java.util.Comparator;

import jp.quatenex.linemanga.android.data.Book;

/**
 * Orders books by series_row, then by volume.
 */
public class BookVolumeComparator implements Comparator<Book> {

    @Override
    public int compare(Book b1, Book b2) {
        // Equal series_row values give 0, so volumes 5 and 2 decide: 5 - 2 = 3 puts b1 after b2.
        int result = b1.series_row - b2.series_row;
        return result != 0 ? result : b1.volume - b2.volume;
    }
}
