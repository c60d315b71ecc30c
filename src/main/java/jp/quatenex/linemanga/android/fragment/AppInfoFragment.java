/*
 * Shows the app's about screen: it inflates the layout, binds views through ButterKnife, shows the
 * installed version and asks LineNotice for server app info. When the reply carries a version
 * newer than the installed one and a market link, the version row gets a new badge, an arrow and a
 * click that opens that link; otherwise those decorations are cleared. Six rows open terms,
 * privacy policy, ad optimization, comment guide, licenses and the abj page, four of them also
 * logging a screen name, and onResume logs the about screen itself.
 */
package jp.quatenex.linemanga.android.fragment;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import jp.quatenex.common.android.notice.LineNotice;
import jp.quatenex.common.android.notice.LineNoticeCallback;
import jp.quatenex.common.android.notice.appinfo.dto.AppInfoData;
import jp.quatenex.common.android.notice.model.NoticeCallbackResult;
import jp.quatenex.common.android.notice.util.VersionUtil;
import jp.quatenex.linemanga.android.LicenseActivity;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.WebViewActivity;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.ui.ImageMaskedImageView;
import jp.quatenex.linemanga.android.utils.LanUtils;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;

public class AppInfoFragment extends BaseInTabFragment {

    /**
     * These fields are filled by the generated injector inside onCreateView and stay null until
     * ButterKnife.inject has run.
     */
    @InjectView(R.id.latest_version) View mLatestVersionView;
    @InjectView(R.id.version) RelativeLayout versionView;
    @InjectView(R.id.version_text) TextView versionText;
    @InjectView(R.id.new_version) TextView newVersionText;
    @InjectView(R.id.current_version) TextView currentVersion;
    @InjectView(R.id.usage_arrow) ImageMaskedImageView usageArrow;
    @InjectView(R.id.comment_guide_arrow) ImageMaskedImageView commentGuideArrow;
    @InjectView(R.id.ad_optimization_arrow) ImageMaskedImageView adOptimizationArrow;
    @InjectView(R.id.privacy_arrow) ImageMaskedImageView privacyArrow;
    @InjectView(R.id.license_arrow) ImageMaskedImageView licenseArrow;
    @InjectView(R.id.abj_arrow) ImageMaskedImageView abjArrow;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)    {
        // The inflated layout must contain every id the injector requires, otherwise
        // ButterKnife.inject fails on the first missing one.
        View view = inflater.inflate(jp.linebd.lbdmanga.R.layout.app_info_fragment, container, false);
        ButterKnife.inject(this, view);

        // The header title is not an injected field, so it is looked up directly and made visible
        // here.
        TextView title = (TextView)view.findViewById(R.id.header_center_text_title);
        title.setText(jp.linebd.lbdmanga.R.string.about_line_manga);
        title.setVisibility(View.VISIBLE);

        // versionText was already injected from the same id; this lookup assigns it again before
        // the installed version text is set.
        versionText = (TextView)view.findViewById(R.id.version_text);
        versionText.setText(LineManga.getAppVersion());

        AppConfig.isFeatureEnabled();
        // The reply arrives through a callback that can run after the fragment has been detached,
        // and it updates the injected views, which exist only because inject ran above.
        LineNotice.getAppInfo(new LineNoticeCallback<AppInfoData>() {
            @Override
            public void onResult(boolean success, NoticeCallbackResult<AppInfoData> result) {
                // Returning early when the fragment is no longer added avoids calling getResources
                // and touching views of a detached fragment.
                if(! isAdded()) {
                    return;
                }
                AppInfoData resultData = null;
                // A null result and a result without data both leave resultData null and end in
                // the final else branch.
                if (result == null) {
                    resultData = null;
                } else {
                    resultData = result.getData();
                }
                if(resultData != null) {
                    // An empty server version falls back to the installed version, so the
                    // comparison below then sets the app version against itself.
                    String serverVersion = TextUtils.isEmpty(resultData.getVersion())
                            ? LineManga.getAppVersion()
                            : resultData.getVersion();
                    final AppInfoData data = resultData;
                    // An update is offered only when the server version ranks above the installed
                    // one and a market link is present; either condition failing takes the else
                    // branch.
                    if (VersionUtil.compareVersion(serverVersion, LineManga.getAppVersion(), 3) > 0  && !TextUtils.isEmpty(data.getMarketAppLink())) {
                        newVersionText.setVisibility(View.VISIBLE);
                        // The small new badge goes on the right of currentVersion and the next
                        // arrow on the right of versionText.
                        currentVersion.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(jp.linebd.lbdmanga.R.drawable.icon_newbadge_small), null);
                        versionText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(jp.linebd.lbdmanga.R.drawable.bt_next_on), null);
                        // The click goes on versionView; parseUri turns the link string into an
                        // Intent, and any failure from a malformed link or a missing target
                        // activity is swallowed, so the tap then does nothing.
                        versionView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    startActivity(Intent.parseUri(data.getMarketAppLink(), 0));
                                } catch (Exception e) {
                                    //ignore
                                }
                            }
                        });
                    } else {
                        // With no newer version, the new label is hidden and the right-hand
                        // drawables set by the update branch are removed.
                        mLatestVersionView.setOnClickListener(null);
                        newVersionText.setVisibility(View.GONE);
                        currentVersion.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        versionText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    }
                } else {
                    // The same reset applies when no data came back at all.
                    mLatestVersionView.setOnClickListener(null);
                    newVersionText.setVisibility(View.GONE);
                    currentVersion.setCompoundDrawables(null, null, null, null);
                    versionText.setCompoundDrawables(null, null, null, null);
                }
            }
        });


        // Each of the six arrow views receives its own solid ColorDrawable built from the
        // black_pure color.
        usageArrow.setImageDrawable(new ColorDrawable(getResources().getColor(jp.linebd.lbdmanga.R.color.black_pure)));
        commentGuideArrow.setImageDrawable(new ColorDrawable(getResources().getColor(jp.linebd.lbdmanga.R.color.black_pure)));
        adOptimizationArrow.setImageDrawable(new ColorDrawable(getResources().getColor(jp.linebd.lbdmanga.R.color.black_pure)));
        privacyArrow.setImageDrawable(new ColorDrawable(getResources().getColor(jp.linebd.lbdmanga.R.color.black_pure)));
        licenseArrow.setImageDrawable(new ColorDrawable(getResources().getColor(jp.linebd.lbdmanga.R.color.black_pure)));
        abjArrow.setImageDrawable(new ColorDrawable(getResources().getColor(jp.linebd.lbdmanga.R.color.black_pure)));

        return view;
    }

    /**
     * Opens the terms through LanUtils and logs the terms screen; the injector binds it to the
     * usage row.
     */
    @OnClick(R.id.usage) void showUsageFragment() {
        LanUtils.showTerms(getActivity());
        LineAnalyticsUtil.trackScreen("terms");
    }

    /**
     * Opens the privacy policy URL from LanUtils in WebViewActivity under a localized title, then
     * logs the screen.
     */
    @OnClick(R.id.privacy) void showPrivacyFragment() {
        String title = getString(jp.linebd.lbdmanga.R.string.privacy_policy);
        String url = LanUtils.getPrivacyPolicyUrl();
        startActivity(WebViewActivity.createIntent(getActivity(), title, url));
        LineAnalyticsUtil.trackScreen("privacy_policy");
    }

    /**
     * The ad optimization page is loaded from AppConfig.getTermsUrl under its own title.
     */
    @OnClick(R.id.ad_optimization) void showAdOptimization() {
        String title = getString(jp.linebd.lbdmanga.R.string.ad_optimization);
        String url = AppConfig.getTermsUrl();
        startActivity(WebViewActivity.createIntent(getActivity(), title, url));
        LineAnalyticsUtil.trackScreen("ad_optimization");
    }

    @OnClick(R.id.comment_guide) void showCommentGuideFragment() {
        LanUtils.showCommentGuide(getActivity());
        LineAnalyticsUtil.trackScreen("post_guideline");
    }

    /**
     * Starts LicenseActivity and, unlike the rows above, logs no screen.
     */
    @OnClick(R.id.license) void showLicense() {
        startActivity(new Intent(getActivity(), LicenseActivity.class));
    }

    /**
     * Opens WebViewActivity with the abj title and an empty URL and logs no screen.
     */
    @OnClick(R.id.abj) void showAbj() {
        String title = getString(jp.linebd.lbdmanga.R.string.abj);
        startActivity(WebViewActivity.createIntent(getActivity(), title, ""));
    }

    /**
     * Logs the about screen on every resume, including returns from the screens opened above.
     */
    @Override public void onResume() {
        super.onResume();
        LineAnalyticsUtil.trackScreen("about_linemanga");
    }


}
