/*
 * Four viewer layouts: vertical paging, horizontal one-page or two-page paging, and free vertical
 * scrolling.
 */
package jp.quatenex.linemanga.android.viewer.ui.epubview;

public enum ViewerType {
	/** 縦スクロールのページ送り **/
	VERTICAL_PAGER,
	/** 横スクロールの1ページ送り **/
	HORIZONTAL_SINGLE_PAGER,
	/** 横スクロールの2ページ送り **/
	HORIZONTAL_DOUBLE_PAGER,
	/** 縦の自由スクロール **/
	VERTICAL_FREE,
	;
}
