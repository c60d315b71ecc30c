/*
 * Binds the notification list screen's list, empty view, progress bar and header title to the
 * fragment, and forwards list item clicks to onItemClick. reset nulls the four fields but leaves
 * the item click listener on the list.
 */
package jp.quatenex.linemanga.android.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.quatenex.linemanga.android.R;

public class NotificationListFragment$$ViewInjector<T extends NotificationListFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The list id backs both a field and a listener, so the description names both for the
    // missing-view error.
    view = finder.findRequiredView(source, R.id.list, "field 'mListView' and method 'onItemClick'");
    target.mListView = finder.castView(view, R.id.list, "field 'mListView'");
    ((AdapterView<?>) view).setOnItemClickListener(
      new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(
          AdapterView<?> parent,
          View itemView,
          int position,
          long id
        ) {
          // The position is passed through raw, so it still counts header rows; onItemClick
          // subtracts them.
          target.onItemClick(parent, itemView, position, id);
        }
      });
    view = finder.findRequiredView(source, R.id.empty_view, "field 'mEmptyView'");
    target.mEmptyView = view;
    view = finder.findRequiredView(source, R.id.progress, "field 'mProgressBar'");
    target.mProgressBar = view;
    view = finder.findRequiredView(source, R.id.header_center_text_title, "field 'mTitleView'");
    target.mTitleView = finder.castView(view, R.id.header_center_text_title, "field 'mTitleView'");
  }

  @Override public void reset(T target) {
    target.mListView = null;
    target.mEmptyView = null;
    target.mProgressBar = null;
    target.mTitleView = null;
  }
}
