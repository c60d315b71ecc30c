/*
 * Binds the fragment's view fields to views found by resource id in the given source: inject
 * fetches each required view through the finder and assigns it, and reset clears the same fields
 * to null so the fragment stops holding the views.
 */
package jp.quatenex.linemanga.android.fragment;

import android.view.View;

import butterknife.ButterKnife;

import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.ui.PositionRestorableScrollView;

public class PeriodicProductInfoFragment$$ViewInjector<T extends PeriodicProductInfoFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.description_layout, "field 'mDetailLayout'");
    target.mDetailLayout = (View) view;
    view = finder.findRequiredView(source, R.id.stamp_campaign_layout, "field 'mStampLayout'");
    target.mStampLayout = (View) view;
    view = finder.findRequiredView(source, R.id.related_book_layout, "field 'mRelatedBookLayout'");
    target.mRelatedBookLayout = (View) view;
    view = finder.findRequiredView(source, R.id.recommend_layout, "field 'mRecommendLayout'");
    target.mRecommendLayout = (View) view;
    view = finder.findRequiredView(source, R.id.history_layout, "field 'mHistoryLayout'");
    target.mHistoryLayout = (View) view;
    view = finder.findRequiredView(source, R.id.header_base, "field 'mHeader'");
    target.mHeader = (View) view;
    view = finder.findRequiredView(source, R.id.content, "field 'mScrollView'");
    // Only the scroll view goes through castView, because its field is typed as
    // PositionRestorableScrollView rather than plain View; the other fields take the found view
    // directly.
    target.mScrollView = (PositionRestorableScrollView) finder.castView(view, R.id.content, "field 'mScrollView'");
  }

  /**
   * Clears exactly the seven fields that inject assigns, so the two lists must be kept in step.
   */
  @Override public void reset(T target) {
    target.mDetailLayout = null;
    target.mStampLayout = null;
    target.mRelatedBookLayout = null;
    target.mRecommendLayout = null;
    target.mHistoryLayout = null;
    target.mHeader = null;
    target.mScrollView = null;
  }
}
