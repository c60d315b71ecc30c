/*
 * Base for array adapters that adds image loading through Picasso with a loading callback. It also
 * provides a click listener that forwards a click on a row's child view as an item click on the
 * list. loadImage hides the view for an empty URL. Otherwise it shows the view, puts the callback
 * into its loading state and lets Picasso fill the view.
 */
package jp.quatenex.linemanga.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import java.util.List;

import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;

public abstract class BaseArrayAdapter<T> extends ArrayAdapter<T> {

    public BaseArrayAdapter(Context context,
                            int resource,
                            List<T> objects) {
        super(context, resource, objects);
    }

    /**
     * 画像を読み込む処理
     * @param imageUrl 画像URL
     * @param imageView imageViewオブジェクト
     * @param viewHoldCallback 画像取得後の処理
     */
    protected static void loadImage(String imageUrl, ImageView imageView, PicassoLoadingViewHoldCallback viewHoldCallback) {
        if (TextUtils.isEmpty(imageUrl)) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);

            viewHoldCallback.showLoading();
            viewHoldCallback.setImageView(imageView);

            LineManga.getPicasso()
                .load(imageUrl).noFade()
                .into(imageView, viewHoldCallback);
        }
    }

    protected class AdjustClickPositionClickListener implements View.OnClickListener {

        private ViewGroup parent;
        private int position;

        public AdjustClickPositionClickListener(ViewGroup parent, int position) {
            this.parent = parent;
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            // With a ListView that has two header views, row 0 is reported as position 2, since
            // the ListView's own positions count the headers first.
            int clickPosition = position;
            // The parent passed in must be an AdapterView, or this cast throws.
            AdapterView<?> adapterView = (AdapterView<?>) parent;
            Adapter adapter = adapterView.getAdapter();

            // ListViewのヘッダ分だけ位置をずらす
            if (adapterView instanceof ListView && adapter instanceof WrapperListAdapter) {
                clickPosition += ((ListView) adapterView).getHeaderViewsCount();
            }
            // The id comes from this adapter's getItemId, using the shifted position.
            adapterView.performItemClick(view, clickPosition, getItemId(clickPosition));
        }

    }

}
