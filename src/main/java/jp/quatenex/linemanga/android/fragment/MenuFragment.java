/*
 * Builds the account menu screen. onCreateView wires each row to open a fragment, an activity or a
 * dialog, and onResume refreshes the badges, the unread-comment flag, the bookshelf-mode checkbox
 * and the profile data each time the screen comes back. Coin balances come from a background
 * AsyncTask started in onActivityCreated and drawn by updateCoinViews, while profile info and the
 * Twitter follow request go through enqueued API callbacks. Flag fields shared between the
 * lifecycle methods and those callbacks keep a pending load from being started twice. Results from
 * the purchase, profile-edit and SNS screens return through onActivityResult under request codes
 * 1, 2 and 3, and the scroll offset is saved in onDestroyView and restored before the next draw.
 */
package jp.quatenex.linemanga.android.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.quatenex.linemanga.android.CoinPurchaseActivity;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.ProfileEditActivity;
import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.SnsConnectionActivity;
import jp.quatenex.linemanga.android.api.CommentUserReportApi;
import jp.quatenex.linemanga.android.api.MemberApi;
import jp.quatenex.linemanga.android.api.MissionEventApi;
import jp.quatenex.linemanga.android.api.MyMenuApi;
import jp.quatenex.linemanga.android.api.SimpleResultResponse;
import jp.quatenex.linemanga.android.data.CoinData;
import jp.quatenex.linemanga.android.data.MyInfo;
import jp.quatenex.linemanga.android.dialog.CommonDialog;
import jp.quatenex.linemanga.android.fcm.FCMRegisterUtil;
import jp.quatenex.linemanga.android.model.API;
import jp.quatenex.linemanga.android.network.ApiCallback;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.task.AsyncResult;
import jp.quatenex.linemanga.android.ui.ImageMaskedImageView;
import jp.quatenex.linemanga.android.utils.DateFormatUtils;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.LanUtils;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.utils.NoticeCounter;
import jp.quatenex.linemanga.android.utils.OfficialAccountHelper;
import jp.quatenex.linemanga.android.utils.PrefUtils;
import jp.quatenex.linemanga.android.utils.Utils;

/**
 * Listens for picks in the push-setting list dialog through onItemPicked, and for notice-count
 * updates from its NoticeCounter, which it constructs with itself as the listener.
 */
public class MenuFragment extends BaseInTabFragment implements CommonDialog.OnItemClickListener, NoticeCounter.OnNoticeCounterListener {
    /**
     * API proxies are obtained from LineManga.createApi when the fragment instance is constructed,
     * so every lifecycle method can enqueue calls on them directly.
     */
    private CommentUserReportApi commentUserReportApi = LineManga.createApi(CommentUserReportApi.class);
    private MemberApi memberApi = LineManga.createApi(MemberApi.class);
    private MyMenuApi myMenuApi = LineManga.createApi(MyMenuApi.class);
    private MissionEventApi missionEventApi = LineManga.createApi(MissionEventApi.class);
    /**
     * Built once in onCreate and reused by every onResume that still needs the unread-comment
     * status.
     */
    private ApiCallback<CommentUserReportApi.CommentReadStatusResponse> commentReadStatusCallback;
    /**
     * Set true only by a successful read-status response. Tapping the post-list row resets it to
     * false, so the next onResume fetches again. It lives on the fragment, not the view, so it
     * survives view recreation.
     */
    boolean commentStatusFetched;
    /**
     * Last known unread state. onCreateView applies it to a freshly inflated badge, so a recreated
     * view shows the cached state even when no new fetch is made.
     */
    boolean hasUnread;
    ImageView postListNewBadge;
    ImageView stickerNewBadge;
    private ImageView informationNewBadge;
    private ImageView notificationNewBadge;
    private TextView notificationNewText;
    private NoticeCounter noticeCounter;
    private TextView coinValue;
    private TextView buyCoin;
    private TextView bonusCoin;
    private TextView bonusCoinLimit;
    private View bonusCoinContainer;
    private RelativeLayout buyCoinButton;
    private ImageMaskedImageView topBgRight;
    private ImageMaskedImageView topBgLeft;
    private ImageMaskedImageView topBgSingle;
    private View buyCoinButtonSingle;
    /**
     * Looked up only when vpnActive is true at view creation. Otherwise it stays null, and
     * onResume skips the new-label check.
     */
    ImageView bonusCoinGetNewBadge;
    private View presentNewBadge;
    private ScrollView menuScrollView;
    /**
     * Checked means the stored old-bookshelf flag is false. Both onResume and the confirm dialog's
     * dismiss listener reset it from preferences.
     */
    CheckBox bookshelfStreamModeCheck;
    private View progressView;
    /**
     * Row arrows. Each one receives a solid black_pure ColorDrawable in onCreateView.
     */
    protected ImageMaskedImageView notificationArrow;
    protected ImageMaskedImageView informationArrow;
    protected ImageMaskedImageView presentArrow;
    protected ImageMaskedImageView missionEventArrow;
    protected ImageMaskedImageView coinHistoryButtonArrow;
    protected ImageMaskedImageView buyHistoryArrow;
    protected ImageMaskedImageView purchasedSerialHistoryArrow;
    protected ImageMaskedImageView stickerNewBadgeArrow;
    protected ImageMaskedImageView postListNewBadgeArrow;
    protected ImageMaskedImageView wishListArrow;
    protected ImageMaskedImageView menuProfileIconArrow;
    protected ImageMaskedImageView pushSettingTextArrow;
    protected ImageMaskedImageView snsConnectionManageArrow;
    protected ImageMaskedImageView loginManageArrow;
    protected ImageMaskedImageView openLineArrow;
    protected ImageMaskedImageView officialTwitterAccountArrow;
    protected ImageMaskedImageView helpArrow;
    protected ImageMaskedImageView appInfoArrow;
    protected ImageMaskedImageView laboArrow;
    /**
     * Scroll offset saved in onDestroyView and re-applied by the one-shot pre-draw listener. It
     * starts at 0, so the first view opens at the top.
     */
    private int scrollPosition;
    /**
     * Null until the first successful load, and updateCoinViews shows coin_no_info placeholders
     * while it is null. A failed reload keeps the previous value.
     */
    private CoinData coinData;
    /**
     * Non-null while a coin load is in flight, which makes fetchCoinData return early. It is
     * cleared in onPostExecute and onCancelled.
     */
    private AsyncTask<Void, Void, AsyncResult<CoinData>> coinDataTask;
    /**
     * Guards fetchMyInfo against overlapping requests. Both the success and failure callbacks
     * clear it.
     */
    private boolean myInfoLoading;
    /**
     * Guards followOfficialTwitter against a second request while one is pending. The callback
     * resets it on both success and failure.
     */
    private boolean twitterFollowing = false;
    /**
     * Filled by getMyInfo, or built locally from profile-edit extras when no server response has
     * arrived yet. It is read by the profile row and by loadProfileIcon.
     */
    private MyInfo myInfo;
    private ImageMaskedImageView menuProfileIcon;
    private TextView pushSettingText;
    /**
     * Created only on phones. It stays null on tablets, which is why onDestroyView checks it
     * before cancelling.
     */
    private OfficialAccountHelper officialAccountHelper;
    /**
     * The bookshelf-mode confirm dialog. The checkbox click handler reads it to avoid opening a
     * second copy while one is showing.
     */
    CommonDialog commonDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The raw ApiCallback receives a generic ApiResponse, so success casts it to the
        // read-status type. The badge is updated only if a view has already been inflated;
        // otherwise onCreateView picks up hasUnread later.
        commentReadStatusCallback = new ApiCallback() {
            @Override
            public void success(ApiResponse response) {
                CommentUserReportApi.CommentReadStatusResponse res = (CommentUserReportApi.CommentReadStatusResponse)response;
                super.success(res);
                commentStatusFetched = true;
                CommentUserReportApi.CommentReadStatusResponse.Result result = res.getResult();
                hasUnread = result.isHasUnread();
                if(postListNewBadge != null) {
                    postListNewBadge.setVisibility(hasUnread ? View.VISIBLE : View.GONE);
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(jp.linebd.lbdmanga.R.layout.menu_fragment, container, false);
        TextView titleView = (TextView) view.findViewById(R.id.header_center_text_title);
        titleView.setText(jp.linebd.lbdmanga.R.string.mymenu);
        titleView.setVisibility(View.VISIBLE);
        menuScrollView = (ScrollView) view.findViewById(R.id.menu_scroll_view);
        // Restores the saved offset just before the first draw, when the content height is known.
        // The listener then removes itself so later draws don't snap back, and returning true lets
        // the frame proceed.
        menuScrollView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                menuScrollView.scrollTo(0, scrollPosition);
                menuScrollView.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
        stickerNewBadge = (ImageView) view.findViewById(R.id.sticker_new_badge);
        informationNewBadge = (ImageView) view.findViewById(R.id.information_new_badge);
        notificationNewBadge = (ImageView) view.findViewById(R.id.notification_new_badge);
        notificationNewText = (TextView) view.findViewById(R.id.notification_new_text);
        postListNewBadge = (ImageView) view.findViewById(R.id.post_list_new_badge);
        coinValue = (TextView) view.findViewById(R.id.coin_value);
        buyCoin = (TextView) view.findViewById(R.id.buy_coin);
        bonusCoin = (TextView) view.findViewById(R.id.bonus_coin);
        bonusCoinLimit = (TextView) view.findViewById(R.id.bonus_coin_limit);
        bonusCoinContainer = view.findViewById(R.id.bonus_coin_container);
        // The bonus container only becomes clickable when vpnActive is true at view creation.
        // onResume also shows the container only in that state.
        if(LineManga.getInstance().vpnActive) {
            bonusCoinContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no lastNoticeKey there is nothing to open, so the tap is ignored.
                    if (TextUtils.isEmpty(LineManga.getInstance().lastNoticeKey)) {
                        return;
                    } else {
                        // Opens lastNoticeKey through Utils.openUrl, then stores extraInfo as the
                        // seen hash. The next onResume then finds it equal to the stored value and
                        // hides bonusCoinGetNewBadge. The badge is not hidden at tap time.
                        Utils.openUrl(getActivity(), LineManga.getInstance().lastNoticeKey);
                        String newLabelHash = LineManga.getInstance().extraInfo;
                        PrefUtils.getInstance(getActivity()).setAdLeadInfoNewLabelHash(newLabelHash);
                    }
                }
            });
            bonusCoinGetNewBadge = (ImageView) view.findViewById(R.id.bonus_coin_get_new_badge);
        }
        progressView = view.findViewById(R.id.progress);
        noticeCounter = new NoticeCounter(getActivity(), this);
        // This button and buyCoinButtonSingle start the same purchase screen, and onResume shows
        // only one of them. Request code 1 makes onActivityResult reload coins when the purchase
        // screen returns RESULT_OK.
        buyCoinButton = (RelativeLayout) view.findViewById(R.id.buy_coin_button);
        buyCoinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CoinPurchaseActivity.class);
                startActivityForResult(intent, 1);
            }
        });
        buyCoinButtonSingle = view.findViewById(R.id.buy_coin_button_single);
        buyCoinButtonSingle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CoinPurchaseActivity.class);
                startActivityForResult(intent, 1);
            }
        });
        View presentMenu = view.findViewById(R.id.present);
        View missionEventMenu = view.findViewById(R.id.mission_event);
        presentNewBadge = view.findViewById(R.id.present_new_badge);
        if (AppConfig.isFeatureEnabled()) {
            presentMenu.setVisibility(View.GONE);
            missionEventMenu.setVisibility(View.GONE);
        } else {
            presentMenu.setVisibility(View.GONE);
            missionEventMenu.setVisibility(View.GONE);
        }
        // コイン履歴
        view.findViewById(R.id.coin_history_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(CoinHistoryFragment.newInstance(CoinHistoryFragment.CoinHistoryTabType.TAB_PURCHASE));
            }
        });
        // ほしい本リスト
        ViewGroup wishList = (ViewGroup)view.findViewById(R.id.wish_list);
        wishList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new WishListFragment());
            }
        });
        // 購入済み巻/話
        ViewGroup purchasedSerialHistory = (ViewGroup) view.findViewById(R.id.purchased_serial_history);
        purchasedSerialHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(BookPurchaseHistoryFragment.newInstance(true));
            }
        });
        // 購入履歴
        ViewGroup buyhistory = (ViewGroup)view.findViewById(R.id.buyhistory);
        buyhistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(BookPurchaseHistoryFragment.newInstance(false));
            }
        });
        // ハンコ履歴
        ViewGroup stamphistory = (ViewGroup)view.findViewById(R.id.stamphistory);
        stamphistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new StickerHistoryFragment());
            }
        });
        // プロフィール
        ViewGroup profile = (ViewGroup)view.findViewById(R.id.profile);
        profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current nickname and thumbnail, or null for each while myInfo has not
                // loaded. Request code 2 routes the edited values back through onActivityResult.
                String nickName = myInfo == null ? null : myInfo.getNickname();
                String thumbnailUrl = myInfo != null ? myInfo.getThumbnail() : null;
                Intent intent = ProfileEditActivity.createIntent(getActivity(), nickName, thumbnailUrl);
                startActivityForResult(intent, 2);
            }
        });
        // 書き込み一覧
        ViewGroup postList = (ViewGroup)view.findViewById(R.id.post_list);
        postList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // リストに戻った時のために新着情報を取り直すようにする
                commentStatusFetched = false;
                showFragment(new MyPostListFragment());
            }
        });
        // Applies the cached unread flag at once, so a recreated view doesn't wait for a fetch
        // that commentStatusFetched may skip.
        postListNewBadge.setVisibility(hasUnread ? View.VISIBLE : View.GONE);

        CheckBox checkBookByType = (CheckBox) view.findViewById(R.id.check);
        // The stored value is applied before the listener is attached, so restoring the state does
        // not trigger a write.
        checkBookByType.setChecked(PrefUtils.getInstance(getActivity()).isBookType());
        checkBookByType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes the flag under the literal key BookType. commit() writes synchronously on
                // the main thread.
                SharedPreferences.Editor editor = PrefUtils.getInstance(getActivity()).preferences.edit();
                editor.putBoolean("BookType", isChecked);
                editor.commit();
            }
        });
        // Stream/Standard mode
        bookshelfStreamModeCheck = (CheckBox) view.findViewById(R.id.bookshelf_stream_mode_check);
        // By the time onClick runs, the click has already toggled the checkbox. The dialog's
        // dismiss listener resets it from the stored flag, so Cancel reverts the toggle and OK
        // leaves it showing the new mode.
        bookshelfStreamModeCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores repeated taps while the confirm dialog is still on screen.
                if (commonDialog != null && commonDialog.isDialogShowing()) {
                    return;
                }
                // isNewMode holds the current old-mode flag. For example, with the flag true the
                // new-mode confirm text is shown, OK stores false, and the dismiss listener then
                // sets the checkbox to true.
                boolean isNewMode = PrefUtils.getInstance(getActivity()).isOldBookShelfMode();
                String message = isNewMode ? getString(jp.linebd.lbdmanga.R.string.bookshelf_new_mode_confirm) : getString(jp.linebd.lbdmanga.R.string.bookshelf_old_mode_confirm);
                commonDialog = new CommonDialog.DialogBuilder(getActivity())
                        .setMessageText(message)
                        .setOkText(getString(jp.linebd.lbdmanga.R.string.lm_yes))
                        .setCancelText(getString(com.tapjoy.android.R.string.cancel))
                        .setOkListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PrefUtils.getInstance(getActivity()).setOldBookShelfMode(!isNewMode);
                                commonDialog.dismiss();
                            }
                        })
                        .setDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                bookshelfStreamModeCheck.setChecked(!PrefUtils.getInstance(getActivity()).isOldBookShelfMode());
                            }
                        })
                        .showWithTag(getFragmentManager(), "mBookShelfModeConfirmDialog");
                setCommonDialog(commonDialog);
            }
        });
        // ログイン管理
        ViewGroup loginmanage = (ViewGroup)view.findViewById(R.id.loginmanage);
        loginmanage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new LoginManageFragment());
            }
        });
        // SNS連携管理
        ViewGroup snsConnectionManage = (ViewGroup)view.findViewById(R.id.sns_connection_manage);
        snsConnectionManage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new SnsConnectionManageListFragment());

            }
        });
        AppConfig.isFeatureEnabled();
        // Tablets hide the whole official-account block and never create the helper.
        if (Utils.isTablet(getActivity())) {
            view.findViewById(R.id.official_account_container).setVisibility(View.GONE);
        } else {
            View officialTwitterAccount = view.findViewById(R.id.official_twitter_account);
            View openLine = view.findViewById(R.id.open_line);

            officialAccountHelper = new OfficialAccountHelper(getActivity());
            // The helper's callbacks show the progress view when the prompt is accepted and hide
            // it on every outcome. Toasts are shown only while the fragment is still added.
            officialAccountHelper.listener = new OfficialAccountHelper.OfficialAccountListener() {
                @Override
                public final void onPromptAccepted() {
                    showProgressView();
                }

                @Override
                public final void onResult(boolean result) {
                    if (progressView != null) {
                        progressView.setVisibility(View.GONE);
                    }
                    if (isAdded()) {
                        LineManga.getToastUtility().show(
                                result ? jp.linebd.lbdmanga.R.string.added_official_account
                                        : jp.linebd.lbdmanga.R.string.error_default_message);
                    }
                }

                @Override
                public final void onOpened() {
                    if (progressView != null) {
                        progressView.setVisibility(View.GONE);
                    }
                }

                @Override
                public final void onNoUrl() {
                    if (progressView != null) {
                        progressView.setVisibility(View.GONE);
                    }
                    if (isAdded()) {
                        LineManga.getToastUtility().show(jp.linebd.lbdmanga.R.string.error_oversea_user);
                    }
                }
            };

            //公式アカウント
            officialTwitterAccount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    followOfficialTwitter();
                }
            });
            openLine.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    officialAccountHelper.finish(true);
                }
            });
            officialTwitterAccount.setVisibility(View.GONE);
        }
        // お知らせ
        ViewGroup information = (ViewGroup)view.findViewById(R.id.information);
        information.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system notice and records the notice_public analytics screen.
                LanUtils.showSystemNotice(getActivity());
                LineAnalyticsUtil.trackScreen("notice_public");
            }
        });
        // おしらせ
        ViewGroup notification = (ViewGroup)view.findViewById(R.id.notification);
        notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new NotificationListFragment());
            }
        });
        // ヘルプ
        ViewGroup help = (ViewGroup)view.findViewById(R.id.help);
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LanUtils.showHelp(getActivity());
                LineAnalyticsUtil.trackScreen("help");
            }
        });
        // アプリ情報
        View appInfo = view.findViewById(R.id.app_info);
        appInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new AppInfoFragment());
            }
        });
        // ラボ
        View labo = view.findViewById(R.id.labo);
        labo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new LaboFragment());
            }
        });

        ViewGroup pushSetting = (ViewGroup)view.findViewById(R.id.push_setting);
        // The push row appears only when push is supported. Its dialog lists "on" at index 0 and
        // "off" at index 1, which is the order onItemPicked relies on.
        if (!FCMRegisterUtil.isPushSupported(getActivity())) {
            pushSetting.setVisibility(View.GONE);
        } else {
            pushSetting.setVisibility(View.VISIBLE);
            pushSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonDialog.DialogBuilder dialogBuilder = new CommonDialog.DialogBuilder(getActivity());
                    List<String> items = new ArrayList<>();
                    items.add(getString(jp.linebd.lbdmanga.R.string.setting_push_setting_on));
                    items.add(getString(jp.linebd.lbdmanga.R.string.setting_push_setting_off));
                    dialogBuilder
                            .hideButtons()
                            .setTitle(getString(jp.linebd.lbdmanga.R.string.push_setting))
                            .setListItems(items, new CommonDialog.OnItemClickListener() {
                                @Override
                                public final void onItemPicked(int position) {
                                    // The qualified call reaches the fragment's own onItemPicked;
                                    // an unqualified call here would resolve to this anonymous
                                    // method and recurse.
                                    MenuFragment.this.onItemPicked(position);
                                }
                            })
                            .showWithTag(getFragmentManager(), "dialog");
                }
            });
        }

        menuProfileIcon = (ImageMaskedImageView) view.findViewById(R.id.menu_profile_icon);
        pushSettingText = (TextView) view.findViewById(R.id.push_setting_text);
        // The label and the icon are set before the view is returned. Until myInfo arrives,
        // loadProfileIcon shows the placeholder drawable.
        updatePushSettingText();
        loadProfileIcon();
        //set arrow
        notificationArrow = (ImageMaskedImageView) view.findViewById(R.id.notification_arrow);
        notificationArrow.setImageDrawable(new ColorDrawable(getResources().getColor(jp.linebd.lbdmanga.R.color.black_pure)));
        informationArrow = (ImageMaskedImageView) view.findViewById(R.id.information_arrow);
        informationArrow.setImageDrawable(new ColorDrawable(getResources().getColor(jp.linebd.lbdmanga.R.color.black_pure)));
        presentArrow = (ImageMaskedImageView)view.findViewById(R.id.present_arrow);
        presentArrow.setImageDrawable(new ColorDrawable(getResources().getColor(jp.linebd.lbdmanga.R.color.black_pure)));
        missionEventArrow = (ImageMaskedImageView) view.findViewById(R.id.mission_event_arrow);
        missionEventArrow.setImageDrawable(new ColorDrawable(getResources().getColor(jp.linebd.lbdmanga.R.color.black_pure)));
        coinHistoryButtonArrow = (ImageMaskedImageView) view.findViewById(R.id.coin_history_button_arrow);
        coinHistoryButtonArrow.setImageDrawable(new ColorDrawable(getResources().getColor(jp.linebd.lbdmanga.R.color.black_pure)));
        buyHistoryArrow = (ImageMaskedImageView) view.findViewById(R.id.buyhistory_arrow);
        buyHistoryArrow.setImageDrawable(new ColorDrawable(getResources().getColor(jp.linebd.lbdmanga.R.color.black_pure)));
        purchasedSerialHistoryArrow = (ImageMaskedImageView) view.findViewById(R.id.purchased_serial_history_arrow);
        purchasedSerialHistoryArrow.setImageDrawable(new ColorDrawable(getResources().getColor(jp.linebd.lbdmanga.R.color.black_pure)));
        stickerNewBadgeArrow = (ImageMaskedImageView) view.findViewById(R.id.sticker_new_badge_arrow);
        stickerNewBadgeArrow.setImageDrawable(new ColorDrawable(getResources().getColor(jp.linebd.lbdmanga.R.color.black_pure)));
        postListNewBadgeArrow = (ImageMaskedImageView) view.findViewById(R.id.post_list_new_badge_arrow);
        postListNewBadgeArrow.setImageDrawable(new ColorDrawable(getResources().getColor(jp.linebd.lbdmanga.R.color.black_pure)));
        wishListArrow = (ImageMaskedImageView) view.findViewById(R.id.wish_list_arrow);
        wishListArrow.setImageDrawable(new ColorDrawable(getResources().getColor(jp.linebd.lbdmanga.R.color.black_pure)));
        menuProfileIconArrow = (ImageMaskedImageView) view.findViewById(R.id.menu_profile_icon_arrow);
        menuProfileIconArrow.setImageDrawable(new ColorDrawable(getResources().getColor(jp.linebd.lbdmanga.R.color.black_pure)));
        pushSettingTextArrow = (ImageMaskedImageView) view.findViewById(R.id.push_setting_text_arrow);
        pushSettingTextArrow.setImageDrawable(new ColorDrawable(getResources().getColor(jp.linebd.lbdmanga.R.color.black_pure)));
        snsConnectionManageArrow = (ImageMaskedImageView) view.findViewById(R.id.sns_connection_manage_arrow);
        snsConnectionManageArrow.setImageDrawable(new ColorDrawable(getResources().getColor(jp.linebd.lbdmanga.R.color.black_pure)));
        loginManageArrow = (ImageMaskedImageView) view.findViewById(R.id.loginmanage_arrow);
        loginManageArrow.setImageDrawable(new ColorDrawable(getResources().getColor(jp.linebd.lbdmanga.R.color.black_pure)));
        openLineArrow = (ImageMaskedImageView) view.findViewById(R.id.open_line_arrow);
        openLineArrow.setImageDrawable(new ColorDrawable(getResources().getColor(jp.linebd.lbdmanga.R.color.black_pure)));
        officialTwitterAccountArrow = (ImageMaskedImageView) view.findViewById(R.id.official_twitter_account_arrow);
        officialTwitterAccountArrow.setImageDrawable(new ColorDrawable(getResources().getColor(jp.linebd.lbdmanga.R.color.black_pure)));
        helpArrow = (ImageMaskedImageView) view.findViewById(R.id.help_arrow);
        helpArrow.setImageDrawable(new ColorDrawable(getResources().getColor(jp.linebd.lbdmanga.R.color.black_pure)));
        appInfoArrow = (ImageMaskedImageView) view.findViewById(R.id.app_info_arrow);
        appInfoArrow.setImageDrawable(new ColorDrawable(getResources().getColor(jp.linebd.lbdmanga.R.color.black_pure)));
        laboArrow = (ImageMaskedImageView) view.findViewById(R.id.labo_arrow);
        laboArrow.setImageDrawable(new ColorDrawable(getResources().getColor(jp.linebd.lbdmanga.R.color.black_pure)));

        // The top-button backgrounds get the black_btn_bg fill. onResume decides whether the
        // paired buttons or the single button is visible.
        topBgRight = (ImageMaskedImageView) view.findViewById(R.id.menu_btn_top_bg_right);
        topBgRight.setImageDrawable(new ColorDrawable(getResources().getColor(jp.linebd.lbdmanga.R.color.black_btn_bg)));
        topBgLeft = (ImageMaskedImageView) view.findViewById(R.id.menu_btn_top_bg_left);
        topBgLeft.setImageDrawable(new ColorDrawable(getResources().getColor(jp.linebd.lbdmanga.R.color.black_btn_bg)));
        topBgSingle = (ImageMaskedImageView) view.findViewById(R.id.menu_btn_top_bg_single);
        topBgSingle.setImageDrawable(new ColorDrawable(getResources().getColor(jp.linebd.lbdmanga.R.color.black_btn_bg)));
        return view;
    }

    /**
     * Refreshes every badge and state that other screens may have changed while this one was
     * hidden, then starts the network refreshes.
     */
    @Override
    public void onResume() {
        DebugLog.trace();
        super.onResume();
        DebugLog.trace();
        // Posting defers the preference check to the view's message queue, after the current
        // layout work.
        stickerNewBadge.post(new Runnable() {
            @Override
            public void run() {
                if (PrefUtils.getInstance(getActivity()).hasStickerIds()) {
                    stickerNewBadge.setVisibility(View.VISIBLE);
                } else {
                    stickerNewBadge.setVisibility(View.GONE);
                }
            }
        });
        updateInformationBadge();
        // Mirrors the main activity's notice badge. When the badge is visible but its text is
        // empty, notificationNewText keeps whatever visibility it had before.
        if (notificationNewBadge != null && getActivity() instanceof LineMangaMainActivity) {
            if (((LineMangaMainActivity) getActivity()).noticeBadgeVisible) {
                notificationNewBadge.setVisibility(View.VISIBLE);
                if(((LineMangaMainActivity) getActivity()).noticeBadgeText != null && !TextUtils.isEmpty(((LineMangaMainActivity) getActivity()).noticeBadgeText.getText())) {
                    notificationNewText.setText(((LineMangaMainActivity) getActivity()).noticeBadgeText.getText());
                    notificationNewText.setVisibility(View.VISIBLE);
                }
            } else {
                notificationNewBadge.setVisibility(View.GONE);
                notificationNewText.setVisibility(View.GONE);
            }
        }
        DebugLog.trace();
        // vpnActive true shows the bonus container and the paired buy button; false shows only the
        // single buy button.
        if(bonusCoinContainer != null && buyCoinButton != null && buyCoinButtonSingle != null) {
            if (LineManga.getInstance().vpnActive) {
                bonusCoinContainer.setVisibility(View.VISIBLE);
                buyCoinButton.setVisibility(View.VISIBLE);
                buyCoinButtonSingle.setVisibility(View.GONE);
            } else {
                bonusCoinContainer.setVisibility(View.GONE);
                buyCoinButton.setVisibility(View.GONE);
                buyCoinButtonSingle.setVisibility(View.VISIBLE);
            }
        }
        DebugLog.trace();
        // The badge exists only if vpnActive was true at view creation. It shows when extraInfo is
        // non-null and differs from the stored hash. For example, stored "a" with extraInfo "b"
        // makes it visible, and a null extraInfo hides it.
        if(bonusCoinGetNewBadge != null) {
            bonusCoinGetNewBadge.post(new Runnable() {
                @Override
                public void run() {
                    String newLabelHash = LineManga.getInstance().extraInfo;
                    if (newLabelHash != null && !newLabelHash.equals(PrefUtils.getInstance(getActivity()).getAdLeadInfoNewLabelHash())) {
                        bonusCoinGetNewBadge.setVisibility(View.VISIBLE);
                    } else {
                        bonusCoinGetNewBadge.setVisibility(View.GONE);
                    }

                }
            });
        }
        // noticeCounter was constructed with this fragment as its listener.
        noticeCounter.requestNewNoticeCount();
        // Fetches only before the first success, or after the post-list row reset the flag.
        if(!commentStatusFetched) {
            commentUserReportApi.getCommentReadStatus().enqueue(commentReadStatusCallback);
        }
        // Re-syncs the checkbox in case the mode changed elsewhere while this screen was paused.
        bookshelfStreamModeCheck.setChecked(!PrefUtils.getInstance(getActivity()).isOldBookShelfMode());
        // Runs on every resume; the myInfoLoading guard drops the call if a load is already
        // pending.
        fetchMyInfo();
        AppConfig.isFeatureEnabled();
        // Records the mymenu screen with an empty parameter map.
        LineAnalyticsUtil.trackScreenWithParams("mymenu", new HashMap<String, String>());
    }

    /**
     * Saves the scroll offset while the ScrollView still exists, and asks the helper to cancel so
     * its listener does not act on views being torn down.
     */
    @Override
    public void onDestroyView() {
        if(menuScrollView != null) {
            scrollPosition = menuScrollView.getScrollY();
        }
        if (officialAccountHelper != null) {
            officialAccountHelper.cancel();
        }
        super.onDestroyView();
    }

    /**
     * Starts the coin load and renders at once. The first render shows placeholders unless
     * coinData survives from an earlier view.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        fetchCoinData();
        updateCoinViews();
    }

    @Override
    public void onPause() {
        DebugLog.trace();
        super.onPause();
    }

    /**
     * Request codes: 1 is the coin purchase, 2 is profile editing, 3 is the SNS connection flow
     * started by the follow request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1 && resultCode == Activity.RESULT_OK) {
            fetchCoinData();
        }
        if(requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // Reads the edited values from the NICKNAME and PROFILE_ICON extras.
            String nickName = data.getStringExtra("NICKNAME");
            String thumbnailUrl = data.getStringExtra("PROFILE_ICON");
            loadProfileIcon();
            // With no server info yet, a local MyInfo is built from the extras so the next profile
            // tap passes them back. Otherwise the existing object is updated in place.
            if(myInfo == null) {
                myInfo = new MyInfo(nickName, thumbnailUrl, false);
            } else {
                myInfo.setNickname(nickName);
                myInfo.setThumbnail(thumbnailUrl);
            }

            // Reloads from the server. If a load is already pending this call is dropped, and that
            // load's result replaces myInfo.
            fetchMyInfo();
        }
        // After the SNS connection flow returns RESULT_OK, the follow request is sent again.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            followOfficialTwitter();
        }
    }

    /**
     * Shows the on or off label according to the stored push flag.
     */
    private void updatePushSettingText() {
        pushSettingText.setText(PrefUtils.getInstance(getActivity()).isPushEnabled()
                ? getString(jp.linebd.lbdmanga.R.string.setting_push_setting_on)
                : getString(jp.linebd.lbdmanga.R.string.setting_push_setting_off));
    }

    /**
     * Position 0 stores the push flag as true and registers with FCMRegisterUtil. Any other
     * position stores false and unregisters. The label is then refreshed.
     */
    @Override
    public final void onItemPicked(int position) {
        if (position == 0) {
            PrefUtils.getInstance(getActivity()).setPushFlag(true);
            FCMRegisterUtil.register(getActivity());
        } else {
            PrefUtils.getInstance(getActivity()).setPushFlag(false);
            FCMRegisterUtil.unregister(getActivity());
        }

        updatePushSettingText();
    }

    /**
     * Returns early before the view exists. Otherwise it posts a check of hasBbsNotice and shows
     * or hides the information badge.
     */
    private void updateInformationBadge() {
        DebugLog.trace();
        if (informationNewBadge == null) {
            return;
        }
        informationNewBadge.post(new Runnable() {
            public void run() {
                if (PrefUtils.getInstance(getActivity()).hasBbsNotice()) {
                    informationNewBadge.setVisibility(View.VISIBLE);
                } else {
                    informationNewBadge.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * A changed notice count also refreshes the information badge.
     */
    @Override
    public final void onNewCountChanged() {
        onLoadingFinished();
        updateInformationBadge();
    }

    @Override
    public final void onCountChecked() {
        updateInformationBadge();
    }

    private void showProgressView() {
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the follow request once at a time. An error result shows a specific toast or falls
     * through to failure. A redirect URL opens SnsConnectionActivity under request code 3. A
     * positive auth status shows a success toast with the account name. With no redirect and auth
     * status 0, only the progress view is hidden.
     */
    private void followOfficialTwitter() {
        if (twitterFollowing) {
            return;
        }
        twitterFollowing = true;
        showProgressView();
        myMenuApi.followOfficialTwitterAccount().enqueue(new DefaultErrorApiCallback() {
            @Override
            public void success(ApiResponse response) {
                MyMenuApi.FollowOfficialTwitterResponse res = (MyMenuApi.FollowOfficialTwitterResponse)response;
                super.success(res);
                twitterFollowing = false;
                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
                }
                MyMenuApi.FollowOfficialTwitterResponse.Result result = res.getResult();
                if (result.hasError()) {
                    if (result.officialAccountNotExist()) {
                        LineManga.getToastUtility().show(jp.linebd.lbdmanga.R.string.error_oversea_user);
                    } else if (result.alreadyFollowed()) {
                        LineManga.getToastUtility().show(jp.linebd.lbdmanga.R.string.error_twitter_already_following);
                    } else {
                        // Calling failure here runs this callback's own override: it clears the
                        // flag and hides progress again, then applies the default error handling.
                        failure(res);
                    }
                    return;
                } else if (!TextUtils.isEmpty(result.getRedirectUrl())) {
                    Intent intent = SnsConnectionActivity.createIntent(getActivity(), result.getRedirectUrl());
                    startActivityForResult(intent, 3);
                } else if (result.getAuthStatus() > 0) {
                    LineManga.getToastUtility().show(getString(jp.linebd.lbdmanga.R.string.twitter_follow_succeeded, result.getAccountName()), Toast.LENGTH_SHORT);
                }
            }

            // Network or API failure: releases the guard so the user can try again, and hides the
            // progress view.
            @Override
            public void failure(ApiResponse response) {
                super.failure(response);
                twitterFollowing = false;
                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Uses Picasso when myInfo has a non-empty thumbnail URL; a null myInfo or an empty URL shows
     * the placeholder drawable.
     */
    private void loadProfileIcon() {
        if (myInfo != null && !TextUtils.isEmpty(myInfo.getThumbnail())) {
            LineManga.getPicasso().load(myInfo.getThumbnail()).into(menuProfileIcon, null);
        } else {
            menuProfileIcon.setImageResource(jp.linebd.lbdmanga.R.drawable.mymenu_profile_none_small);
        }
    }

    /**
     * Replaces myInfo with the server result even after detachment, but redraws the icon only
     * while the fragment is added.
     */
    private void fetchMyInfo() {
        if(myInfoLoading) {
            return;
        }
        myInfoLoading = true;
        memberApi.getMyInfo().enqueue(new ApiCallback() {
            @Override
            public void success(ApiResponse response) {
                SimpleResultResponse simpleResponse = (SimpleResultResponse) response;
                super.success(simpleResponse);
                myInfoLoading = false;
                myInfo = (MyInfo) simpleResponse.getResult();
                if(isAdded()) {
                    loadProfileIcon();
                }
            }

            @Override
            public void failure(ApiResponse response) {
                super.failure(response);
                myInfoLoading = false;
            }
        });
    }

    /**
     * Skips the call while a load is running. The task runs on THREAD_POOL_EXECUTOR so it is not
     * queued behind serial AsyncTasks.
     */
    private void fetchCoinData() {
        if(coinDataTask != null) {
            return;
        }
        coinDataTask = new AsyncTask<Void, Void, AsyncResult<CoinData>>() {
            @Override
            protected AsyncResult<CoinData> doInBackground(Void[] params) {
                return loadCoinData();
            }


            @Override
            protected void onPostExecute(AsyncResult<CoinData> result) {
                super.onPostExecute(result);
                // On error the previous coinData is kept, but the views are still redrawn. The
                // task reference is cleared last so a later fetch can start.
                if (result.hasError()) {
                    Utils.showError(getActivity(), result.error);
                } else {
                    coinData = result.data;
                }
                updateCoinViews();
                coinDataTask = null;
            }

            // Runs on the background thread. Any exception is captured in result.error instead of
            // propagating, and its stack trace is printed only when debugEnabled is true.
            private AsyncResult<CoinData> loadCoinData() {
                AsyncResult<CoinData> result = new AsyncResult<>();
                try {
                    API api = new API(getContext());
                    result.data = api.getCoinData();
                } catch (Exception e) {
                    result.error = e;
                    if (AppConfig.debugEnabled) {
                        e.printStackTrace();
                    }
                }

                return result;
            }


            // Clears the task reference so a later fetchCoinData can start a new load.
            @Override
            protected void onCancelled() {
                super.onCancelled();
                coinDataTask = null;
            }
        };
        coinDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * getString needs an attached fragment, and coinValue is null before the view exists, so both
     * cases return without drawing.
     */
    private void updateCoinViews() {
        if(!isAdded()) {
            return;
        }
        if(coinValue == null) {
            return;
        }
        if (coinData == null) {
            coinValue.setText(getString(jp.linebd.lbdmanga.R.string.coin_no_info));
            buyCoin.setText(getString(jp.linebd.lbdmanga.R.string.coin_no_info));
            bonusCoin.setText(getString(jp.linebd.lbdmanga.R.string.coin_no_info));
            bonusCoinLimit.setText(getString(jp.linebd.lbdmanga.R.string.coin_expire_date, getString(jp.linebd.lbdmanga.R.string.coin_no_info)));
        } else {
            coinValue.setText(Utils.formatNumber(coinData.getTotalCoin()));
            buyCoin.setText(Utils.formatNumber(coinData.getPaidCoin()));
            bonusCoin.setText(Utils.formatNumber(coinData.getBonusCoin()));
            String coinExpireDate;
            // The expiry shows "-" when there is no limit date or the bonus is 0. For example,
            // bonus 0 with a date gives "-", and bonus 120 with a date gives the formatted date.
            if(coinData.getFixedBonusCoinLimit() == null || coinData.getBonusCoin() == 0) {
                coinExpireDate = "-";
            } else {
                coinExpireDate = DateFormatUtils.formatYmd(getActivity(), coinData.getFixedBonusCoinLimit());
            }

            bonusCoinLimit.setText(getString(jp.linebd.lbdmanga.R.string.coin_expire_date, coinExpireDate));

        }
    }

}
