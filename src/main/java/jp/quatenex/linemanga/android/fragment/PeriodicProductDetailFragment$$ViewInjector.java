/*
 * Binds the fragment's seven view fields to views found by id in the inflated layout, and clears
 * them again. inject uses findRequiredView, so every id must be present in the source view, and
 * the quoted field name is what appears in the failure message. reset sets the same fields back to
 * null, which releases the fragment's references to those views.
 */
package jp.quatenex.linemanga.android.fragment;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import jp.quatenex.linemanga.android.R;

public class PeriodicProductDetailFragment$$ViewInjector<T extends PeriodicProductDetailFragment> implements ButterKnife.Injector<T> {
    public void inject(ButterKnife.Finder finder, T target, Object source) {
        // The two ListView fields also go through castView, which checks the found view against
        // the field's type. The other five are plain View fields and are assigned without a cast.
        target.mChapterList = (ListView) finder.castView((View) finder.findRequiredView(source, R.id.chapter_list, "field 'mChapterList'"), R.id.chapter_list, "field 'mChapterList'");
        target.mChapterBackgroundList = (ListView) finder.castView((View) finder.findRequiredView(source, R.id.chapter_background_list, "field 'mChapterBackgroundList'"), R.id.chapter_background_list, "field 'mChapterBackgroundList'");
        target.mNoDistributeView = (View) finder.findRequiredView(source, R.id.empty_view_base, "field 'mNoDistributeView'");
        target.mHeader = (View) finder.findRequiredView(source, R.id.header_base, "field 'mHeader'");
        target.mTitleView = (View) finder.findRequiredView(source, R.id.periodic_detail_title_base, "field 'mTitleView'");
        target.mFloatingHeader = (View) finder.findRequiredView(source, R.id.floating_header, "field 'mFloatingHeader'");
        target.mCampaignLayout = (View) finder.findRequiredView(source, R.id.campaign_layout, "field 'mCampaignLayout'");
    }

    public void reset(T target) {
        target.mChapterList = null;
        target.mChapterBackgroundList = null;
        target.mNoDistributeView = null;
        target.mHeader = null;
        target.mTitleView = null;
        target.mFloatingHeader = null;
        target.mCampaignLayout = null;
    }
}
