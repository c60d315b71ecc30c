/*
 * Connects the comment fragment's list view to its code: the list view is looked up by id and
 * stored in the fragment, and a tap on any row is passed to the fragment's onListItemClick with
 * the row's view, position and id. reset drops the stored view reference.
 */
package jp.quatenex.linemanga.android.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;

import jp.quatenex.linemanga.android.R;

public class CommentListFragment$$ViewInjector<T extends CommentListFragment> implements ButterKnife.Injector<T> {
  /**
   * A missing list view fails here, because the lookup is required; the same view is then used
   * both as the field and as the source of item clicks.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list, "field 'mListView' and method 'onListItemClick'");
    target.mListView = finder.castView(view, R.id.list, "field 'mListView'");
    ((AdapterView<?>) view).setOnItemClickListener(
      new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(
          AdapterView<?> parent,
          View itemView,
          int position,
          long id
        ) {
          // The parent argument is dropped; the fragment decides what to do from the row view and
          // its position.
          target.onListItemClick(itemView, position, id);
        }
      });
  }

  @Override public void reset(T target) {
    target.mListView = null;
  }
}
