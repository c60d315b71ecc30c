/*
 * Binds LoginAcceptActivity's views and click handler. inject looks up each required view by id in
 * the source and casts it into the target's field. It then wires the accept button to the target's
 * accept method through a debouncing listener. reset nulls the two view fields so the target stops
 * holding them.
 */
package jp.quatenex.linemanga.android;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import jp.quatenex.linemanga.android.ui.TitleProgressBar;

public class LoginAcceptActivity$$ViewInjector<T extends LoginAcceptActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.title_progress, "field 'mTitleProgressBar'");
    target.mTitleProgressBar = finder.castView(view, R.id.title_progress, "field 'mTitleProgressBar'");
    view = finder.findRequiredView(source, R.id.logint_title, "field 'mTitleView'");
    target.mTitleView = finder.castView(view, R.id.logint_title, "field 'mTitleView'");
    view = finder.findRequiredView(source, R.id.accept, "method 'accept'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.accept();
        }
      });
  }

  /**
   * Only the fields are cleared here; the click listener set in inject stays on the button view.
   */
  @Override public void reset(T target) {
    target.mTitleProgressBar = null;
    target.mTitleView = null;
  }
}
