package jp.quatenex.linemanga.android.viewer.ui.linemangaview;

/**
 * ViewerのEnd guideビューであることを示すマーカー。
 * RecyclerViewの子孫にEnd guideビューが含まれるかのチェックに使う
 */
public interface EndGuideMark {

}
