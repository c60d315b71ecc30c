/*
 * Binds MyPostNotificationFragment's views from a source: inject looks up the delete reason text,
 * the contact link text and the contact layout by id, and sends delete_button clicks through a
 * debouncing listener to deletePost. Each lookup passes the field or method description used in
 * the error raised when that view is absent.
 */
package jp.quatenex.linemanga.android.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import jp.quatenex.linemanga.android.R;

public class MyPostNotificationFragment$$ViewInjector<T extends jp.quatenex.linemanga.android.fragment.MyPostNotificationFragment>
    implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    target.mDeleteReasonView = finder.castView((View) finder.findRequiredView(source, R.id.delete_reason, "field 'mDeleteReasonView'"), R.id.delete_reason, "field 'mDeleteReasonView'");
    target.mContactLink = finder.castView((View) finder.findRequiredView(source, R.id.contact_link, "field 'mContactLink'"), R.id.contact_link, "field 'mContactLink'");
    target.mContactLayout = (View) finder.findRequiredView(source, R.id.contact_link_layout, "field 'mContactLayout'");
    ((android.view.View) finder.findRequiredView(source, R.id.delete_button, "method 'deletePost'")).setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View view) {
          target.deletePost();
        }
      });
  }

  /**
   * Clears only the three view fields; the click listener stays attached to the button view.
   */
  @Override public void reset(T target) {
    target.mDeleteReasonView = null;
    target.mContactLink = null;
    target.mContactLayout = null;
  }
}
