/*
 * Builds a two-tab bookshelf screen: one tab holds the periodic-books child fragment and the other
 * holds the purchased-books child fragment. The last selected tab is saved in preferences and
 * restored only when there is no saved state. Tab changes send analytics clicks, and a back press
 * goes first to the child whose tag matches the stored tab. openPurchasedBook switches to the
 * purchased tab and, on a later main-thread pass, hands the book to that child.
 * checkOfficialAccountStatus fetches the official account status behind a request flag and shows a
 * prompt dialog to non-friends, raising and lowering a flag on the main activity around the
 * dialog.
 */
package jp.quatenex.linemanga.android.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.api.LineApi;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.LineOfficialAccountStatusResult;
import jp.quatenex.linemanga.android.dialog.CommonDialog;
import jp.quatenex.linemanga.android.network.ApiCallback;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.utils.OfficialAccountHelper;
import jp.quatenex.linemanga.android.utils.PrefUtils;

public class BookShelfFragment extends BaseInTabFragment {
    public FragmentTabHost tabHost;
    CommonDialog dialog;
    /**
     * Holds the status from the latest successful request; it is copied into the helper only when
     * the helper is first created.
     */
    LineOfficialAccountStatusResult.Status status;
    /**
     * Created once, on the first OK tap. Later taps reuse it with the status it got at that first
     * creation.
     */
    OfficialAccountHelper officialAccountHelper;
    private TextView newBadge;
    private LineApi lineApi = LineManga.createApi(LineApi.class);
    /**
     * True from enqueue until either callback runs, so checkOfficialAccountStatus cannot start a
     * second, overlapping request.
     */
    private boolean requesting;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.trace();
        tabHost = (FragmentTabHost) inflater.inflate(R.layout.bookshelf_fragment, container, false);
        // setup must run before addTab. Using the child fragment manager makes each tab fragment a
        // child tagged with its Tab name, which the findFragmentByTag lookups below depend on.
        tabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);
        View tabViewPeriodic = inflater.inflate(
                R.layout.bookshelf_fragment_tab_left, null, false);
        TabHost.TabSpec specPeriodic = tabHost.newTabSpec(Tab.Periodic.name())
                .setIndicator(tabViewPeriodic);
        tabHost.addTab(specPeriodic, PeriodicBookShelfFragment.class, null);
        // The badge is part of the periodic tab's indicator view; onActivityCreated fills it in.
        newBadge = (TextView) tabViewPeriodic.findViewById(jp.quatenex.linemanga.android.R.id.new_badge);

        View tabViewPurchased = inflater.inflate(
                R.layout.bookshelf_fragment_tab_right, null, false);
        TabHost.TabSpec specPurchased = tabHost.newTabSpec(Tab.Purchased.name())
                .setIndicator(tabViewPurchased);
        tabHost.addTab(specPurchased, PurchasedBookShelfFragment2.class, null);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				// The listener can fire while the fragment is not attached, so getActivity and the
				// child manager are only touched when it is added.
				if(isAdded()) {
					PrefUtils.getInstance(getActivity()).setLastSelectedBookShelfTabId(tabId);
					// The referrer screen comes from the purchased child's page name, so no click
					// is sent if that child does not exist yet. Each switch sends two clicks, the
					// second with type "tab".
					if(Tab.Periodic.name().equals(tabId)) {
						Fragment fragment = getChildFragmentManager().findFragmentByTag(Tab.Purchased.name());
						if(fragment instanceof PurchasedBookShelfFragment2) {
							String referrer = ((PurchasedBookShelfFragment2) fragment).getAnalyticsPageName();
							LineAnalyticsUtil.trackClick(new LineAnalyticsUtil.ParamBuilder().setScreen(referrer).setClickTarget("bookshelf_store_book_tab_periodic").params);
							LineAnalyticsUtil.ParamBuilder builder = new LineAnalyticsUtil.ParamBuilder();
							builder.setScreen(referrer).setClickTarget("bookshelf_store_book_tab_periodic").setType("tab");
							LineAnalyticsUtil.trackClick(builder.params);
						}
					}
					if(Tab.Purchased.name().equals(tabId)) {
						LineAnalyticsUtil.trackClick(new LineAnalyticsUtil.ParamBuilder().setScreen("bookshelf_periodic").setClickTarget("bookshelf_periodic_tab_store").params);
						LineAnalyticsUtil.ParamBuilder builder = new LineAnalyticsUtil.ParamBuilder();
						builder.setScreen("bookshelf_periodic").setClickTarget("bookshelf_periodic_tab_store").setType("tab");
						LineAnalyticsUtil.trackClick(builder.params);
					}
				}
			}
		});
        
        // With saved state the tab host restores its own tab. Any exception from applying the
        // stored tag is swallowed, and the default first tab stays selected.
        if (savedInstanceState==null) {
            try {
                tabHost.setCurrentTabByTag(PrefUtils.getInstance(getActivity()).getLastSelectedBookShelfTabId());
            } catch (Exception ignored) {
            }
        }
        return tabHost;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The value from the base class listener is shown as the badge text. With no listener, or
        // a value of 0 or less, the badge is hidden; for example, 3 shows "3".
        int tabIndex = listener != null ? listener.getTabIndex() : 0;
        newBadge.setText(String.valueOf(tabIndex));
        if (tabIndex > 0) {
            newBadge.setVisibility(View.VISIBLE);
        } else {
            newBadge.setVisibility(View.GONE);
        }
    }

    @Override
    public final boolean handleBackPressed() {
        FragmentManager fragmentManager = getChildFragmentManager();
        // The child is found through the tab id stored in preferences, which onTabChanged rewrites
        // on every tab change, rather than through the tab host's current tab.
        String tabId = PrefUtils.getInstance(getActivity()).getLastSelectedBookShelfTabId();
        Fragment fragment = fragmentManager.findFragmentByTag(tabId);
        if (fragment instanceof BaseFragment) {
            // If the child consumes the back press, the base handling is skipped.
            if (((BaseFragment) fragment).handleBackPressed()) {
                return true;
            }
        }
        return super.handleBackPressed();
    }

    public final void setTabsLocked(boolean tabsLocked) {
        // Only the tab widget is disabled; the content of the current tab stays usable.
        tabHost.getTabWidget().setEnabled(!tabsLocked);
    }

    public final void openPurchasedBook(final Book book, final String pwd) {
        try {
            tabHost.setCurrentTabByTag(Tab.Purchased.name());
        } catch (Exception ignored) {
        }
        // Posting to the main looper delays the lookup until after the tab switch's fragment
        // transaction has had a chance to run, so the purchased child can be found even if it was
        // only just added.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Fragment fragment = getChildFragmentManager()
                            .findFragmentByTag(Tab.Purchased.name());
                    // openViewerPending becomes true only for a non-empty password; both null and
                    // "" give false.
                    if (fragment instanceof PurchasedBookShelfFragment2) {
                        ((PurchasedBookShelfFragment2) fragment).openViewerPending = !TextUtils
                                .isEmpty(pwd);
                        ((PurchasedBookShelfFragment2) fragment)
                                .showBook(book, pwd);
                    }
                } catch (Exception e) {
                    if (AppConfig.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public final void checkOfficialAccountStatus() {
    	// The call does nothing while a request is in flight or the prompt dialog is already
    	// showing.
    	if( !requesting && !isDialogShowing() ){
	    	requesting = true;
	    	// 再び上がらないように先に立てておく
	    	lineApi.getLineOfficialAccountStatus().enqueue(new ApiCallback() {
	    		
	    		@Override
	    		public void success(ApiResponse response) {
	    			LineOfficialAccountStatusResult result = (LineOfficialAccountStatusResult)response;
	    			super.success(result);
	    			status = result.getResult().getStatus();
	    			// A friend never sees the dialog but is still marked as having had the popup,
	    			// just as when the dialog is answered.
	    			if(status != null && getActivity() != null && isAdded()) {
	    				if(!status.isFriend()) {// 友だちじゃない場合だけ表示する
	    					showOfficialAccountDialog();
	    				} else {
	    					PrefUtils.getInstance(getActivity()).setLineOfficialAccountPopupShown();
	    				}
	    			}
	    			// The flag is cleared only at the end of success, so an exception thrown
	    			// earlier in this callback would leave it set.
	    			requesting = false;
	    		}
	    		
	    		@Override
	    		public void failure(ApiResponse response) {
	    			super.failure(response);
	    			requesting = false;
	    		}
			});
    	}
    }
    
    private boolean isDialogShowing() {
    	return dialog != null && dialog.isDialogShowing();
    }
    
    private void showOfficialAccountDialog() {
    	try {
    		// This check guards against a dialog that appeared between the request and its
    		// response.
    		if(isDialogShowing()) return;
    		
    		// When the main activity shows its end-of-tutorial guide dialog, no prompt is shown
    		// and the popup is not marked as shown, so a later check can try again.
    		if (getActivity() instanceof LineMangaMainActivity
    				&& ((LineMangaMainActivity) getActivity()).endGuideDialogShown) {
    			return;
    		}// チュートリアル終了ダイアログが表示されている => 表示しない。
    		
        	dialog = new CommonDialog.DialogBuilder(getActivity())
    		.setMessageText(getString(R.string.official_account_prompt_message))
    		.setOkText(getString(R.string.official_account_prompt_accept))
    		.setCancelText(getString(R.string.cancel))
    		.setOkListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// Both buttons mark the popup as shown before anything else.
    				PrefUtils.getInstance(getActivity()).setLineOfficialAccountPopupShown();
    				if(officialAccountHelper==null) {
    					officialAccountHelper = new OfficialAccountHelper(getActivity());
    					officialAccountHelper.status = status;
    					officialAccountHelper.listener = new OfficialAccountHelper.OfficialAccountListener() {
    						@Override
    						public final void onResult(boolean success) {
    							if(isAdded()) {
    								LineManga.getToastUtility().showToast(success ? R.string.added_official_account : R.string.error_default_message);
    							}
    						}

    						@Override
    						public final void onPromptAccepted() {
    						}

    						@Override
    						public final void onOpened() {
    						}
    						
    						@Override
    						public final void onNoUrl() {
    							if(isAdded()) {
    								LineManga.getToastUtility().showToast(R.string.error_oversea_user);
    							}
    						}
    					};
    				}
    				// The helper is given false here; its result comes back through the listener,
    				// which shows a toast only while this fragment is added.
    				officialAccountHelper.finish(false);
    				if (getActivity() instanceof LineMangaMainActivity) {
    					((LineMangaMainActivity) getActivity()).isUpdateDialogShowing = false;
    				}
    				dialog.dismiss();
    			}
    		})
    		.setCancelListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				PrefUtils.getInstance(getActivity()).setLineOfficialAccountPopupShown();
    				if (getActivity() instanceof LineMangaMainActivity) {
    					((LineMangaMainActivity) getActivity()).isUpdateDialogShowing = false;
    				}
    				dialog.dismiss();
    			}
    		}).showWithTag(getChildFragmentManager(), "officialAccountDialog");
            // The activity flag is raised only after a successful show. It is lowered by either
            // button and by the catch block, so a failed show cannot leave it stuck on true.
            if (getActivity() instanceof LineMangaMainActivity) {
                ((LineMangaMainActivity) getActivity()).isUpdateDialogShowing = true;
            }
    	} catch (Exception e) {
    		if(AppConfig.debugEnabled)
    			e.printStackTrace();
            if (getActivity() instanceof LineMangaMainActivity) {
                ((LineMangaMainActivity) getActivity()).isUpdateDialogShowing = false;
            }// 例外になったとしても、このフラグを倒しておく必要がある
    	}
    }
    
    /**
     * The constant names serve as both tab tags and stored preference values, so renaming one
     * stops an earlier stored selection from restoring.
     */
    public enum Tab {
        Purchased, Periodic
    }
}
