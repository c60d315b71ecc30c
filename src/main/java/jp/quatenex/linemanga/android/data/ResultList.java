/*
 * ArrayList that also carries paging state (whether another page exists and the current page
 * number) plus a Bundle of extra keyed values, so one page of results and its metadata travel
 * together. Later pages are appended with addAll(ResultList), which moves the paging state forward
 * to the page just added. The typed get and put methods delegate directly to the Bundle.
 */
package jp.quatenex.linemanga.android.data;

import android.os.Bundle;

import java.util.ArrayList;

public class ResultList<E> extends ArrayList<E> {

    private static final long serialVersionUID = -698661755928344780L;
    private boolean mHasNext = false;
    private int mCurrentPage = 0;
    private Bundle mBundle = new Bundle();

    public ResultList() {
        super();
    }

    /**
     * Copies the elements but shares the source's Bundle object instead of copying it, so extras
     * put through either list are seen by both.
     */
    public ResultList(ResultList<E> rl) {
        super(rl);
        setHasNext(rl.hasNext());
        setCurrentPage(rl.getCurrentPage());
        setBundle(rl.getBundle());
    }


    /**
     * Only presizes the backing array; paging starts with no next page and page 0.
     */
    public ResultList(int capacity) {
        super(capacity);
    }


    public boolean hasNext() {
        return mHasNext;
    }

    public void setHasNext(boolean hasNext) {
        this.mHasNext = hasNext;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public void setCurrentPage(int mCurrentPage) {
        this.mCurrentPage = mCurrentPage;
    }

    /**
     * Appends items in order, then takes hasNext and currentPage from itemList, so after page 3 is
     * merged the list reports page 3; the Bundle is left unchanged.
     */
    public void addAll(ResultList<E> itemList) {
        for (E item : itemList) {
            add(item);
        }
        setHasNext(itemList.hasNext());
        setCurrentPage(itemList.getCurrentPage());
    }

    public Bundle getBundle() {
        return mBundle;
    }

    public void setBundle(Bundle bundle) {
        mBundle = bundle;
    }

    public Object get(String key) {
        return mBundle.get(key);
    }

    /**
     * Missing keys yield Bundle's defaults: false, 0, 0L or null for the one-argument getters.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return mBundle.getBoolean(key, defaultValue);
    }

    public boolean getBoolean(String key) {
        return mBundle.getBoolean(key);
    }

    public int getInt(String key, int defaultValue) {
        return mBundle.getInt(key, defaultValue);
    }

    public int getInt(String key) {
        return mBundle.getInt(key);
    }

    public long getLong(String key, long defaultValue) {
        return mBundle.getLong(key, defaultValue);
    }

    public long getLong(String key) {
        return mBundle.getLong(key);
    }

    public String getString(String key) {
        return mBundle.getString(key);
    }

    public void putBoolean(String key, boolean value) {
        mBundle.putBoolean(key, value);
    }

    public void putInt(String key, int value) {
        mBundle.putInt(key, value);
    }

    public void putLong(String key, long value) {
        mBundle.putLong(key, value);
    }

    public void putString(String key, String value) {
        mBundle.putString(key, value);
    }

    public void remove(String key) {
        mBundle.remove(key);
    }

    public boolean containsKey(String key) {
        return mBundle.containsKey(key);
    }

}
