package jp.quatenex.linemanga.android;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.viewer.ui.epubview.ZoomImageView;

/**
 * Both views are looked up among the item's children. Binding only reaches them for ItemViewer
 * items.
 */
public class BaseLineMangaViewActivity$LayoutAdapter$SimpleViewHolder extends RecyclerView.ViewHolder {
    public final View progressView;
    public final ZoomImageView zoomImage;

    public BaseLineMangaViewActivity$LayoutAdapter$SimpleViewHolder(View itemView) {
        super(itemView);
        zoomImage = (ZoomImageView) itemView.findViewById(R.id.image);
        progressView = itemView.findViewById(R.id.image_progress);
    }
}
