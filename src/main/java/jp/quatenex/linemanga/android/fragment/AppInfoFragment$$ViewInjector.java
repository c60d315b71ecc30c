/*
 * Binds the views and click handlers of an AppInfoFragment to its inflated layout. inject looks up
 * each required view by id from the source through the Finder and stores eleven of them in the
 * target's fields. It also attaches debounced click listeners to six more views that forward to
 * the target's methods. reset nulls the stored fields again but leaves the listeners on the views,
 * and inject can only run once the layout exists.
 */
package jp.quatenex.linemanga.android.fragment;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.ui.ImageMaskedImageView;

public class AppInfoFragment$$ViewInjector<T extends AppInfoFragment> implements ButterKnife.Injector<T> {
  /**
   * Each findRequiredView call fails if the id is missing from source, and the description string
   * passed with it names the member being bound so the failure points at it.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // mLatestVersionView is declared as a plain View, so the found view is stored without
    // castView, while every other field goes through castView to reach its declared type, such as
    // TextView or ImageMaskedImageView.
    view = finder.findRequiredView(source, R.id.latest_version, "field 'mLatestVersionView'");
    target.mLatestVersionView = view;
    view = finder.findRequiredView(source, R.id.version, "field 'versionView'");
    target.versionView = finder.castView(view, R.id.version, "field 'versionView'");
    view = finder.findRequiredView(source, R.id.version_text, "field 'versionText'");
    target.versionText = finder.castView(view, R.id.version_text, "field 'versionText'");
    view = finder.findRequiredView(source, R.id.new_version, "field 'newVersionText'");
    target.newVersionText = finder.castView(view, R.id.new_version, "field 'newVersionText'");
    view = finder.findRequiredView(source, R.id.current_version, "field 'currentVersion'");
    target.currentVersion = finder.castView(view, R.id.current_version, "field 'currentVersion'");
    view = finder.findRequiredView(source, R.id.usage_arrow, "field 'usageArrow'");
    target.usageArrow = finder.castView(view, R.id.usage_arrow, "field 'usageArrow'");
    view = finder.findRequiredView(source, R.id.comment_guide_arrow, "field 'commentGuideArrow'");
    target.commentGuideArrow = finder.castView(view, R.id.comment_guide_arrow, "field 'commentGuideArrow'");
    view = finder.findRequiredView(source, R.id.ad_optimization_arrow, "field 'adOptimizationArrow'");
    target.adOptimizationArrow = finder.castView(view, R.id.ad_optimization_arrow, "field 'adOptimizationArrow'");
    view = finder.findRequiredView(source, R.id.privacy_arrow, "field 'privacyArrow'");
    target.privacyArrow = finder.castView(view, R.id.privacy_arrow, "field 'privacyArrow'");
    view = finder.findRequiredView(source, R.id.license_arrow, "field 'licenseArrow'");
    target.licenseArrow = finder.castView(view, R.id.license_arrow, "field 'licenseArrow'");
    view = finder.findRequiredView(source, R.id.abj_arrow, "field 'abjArrow'");
    target.abjArrow = finder.castView(view, R.id.abj_arrow, "field 'abjArrow'");
    // From here on the views are not stored: the local variable is reused only to attach a
    // listener, so these six ids must also exist in the layout or injection fails.
    view = finder.findRequiredView(source, R.id.usage, "method 'showUsageFragment'");
    // DebouncingOnClickListener routes a click to doClick and drops further clicks until it
    // re-enables itself, which keeps a double tap from opening the same screen twice.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View v
        ) {
          // target is a final parameter so the anonymous listener can call it when the click
          // happens, long after inject has returned.
          target.showUsageFragment();
        }
      });
    view = finder.findRequiredView(source, R.id.privacy, "method 'showPrivacyFragment'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View v
        ) {
          target.showPrivacyFragment();
        }
      });
    view = finder.findRequiredView(source, R.id.ad_optimization, "method 'showAdOptimization'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View v
        ) {
          target.showAdOptimization();
        }
      });
    view = finder.findRequiredView(source, R.id.comment_guide, "method 'showCommentGuideFragment'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View v
        ) {
          target.showCommentGuideFragment();
        }
      });
    view = finder.findRequiredView(source, R.id.license, "method 'showLicense'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View v
        ) {
          target.showLicense();
        }
      });
    view = finder.findRequiredView(source, R.id.abj, "method 'showAbj'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View v
        ) {
          target.showAbj();
        }
      });
  }

  /**
   * Clears every field that inject set so the fragment stops referencing the views; any field read
   * after reset and before the next inject is null.
   */
  @Override public void reset(T target) {
    target.mLatestVersionView = null;
    target.versionView = null;
    target.versionText = null;
    target.newVersionText = null;
    target.currentVersion = null;
    target.usageArrow = null;
    target.commentGuideArrow = null;
    target.adOptimizationArrow = null;
    target.privacyArrow = null;
    target.licenseArrow = null;
    target.abjArrow = null;
  }
}
