/*
 * Shows a paged list of notifications fetched 50 at a time from NotificationApi. onResume
 * redisplays the cached notifications if there are any, and otherwise requests the first page.
 * After that, the base class's scroll listener drives the hasNextPage/loadNextPage overrides. page
 * is raised before each request, replaced by the server's page on success and lowered again on
 * failure. notifications accumulates every page and outlives the view, while the adapter is
 * rebuilt with each view. Tapping an item tracks the click, marks it read and opens its URI.
 */
package jp.quatenex.linemanga.android.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnItemClick;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.adapter.NotificationListAdapter;
import jp.quatenex.linemanga.android.api.NotificationApi;
import jp.quatenex.linemanga.android.api.NotificationListResponse;
import jp.quatenex.linemanga.android.api.NotificationListResponse.Notification;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.utils.NotificationListUtil;
import jp.quatenex.linemanga.android.utils.Utils;

public class NotificationListFragment extends BaseAutoPagingListFragment {

    private NotificationListAdapter adapter;

    @InjectView(R.id.list) ListView mListView;
    @InjectView(R.id.empty_view) View mEmptyView;
    @InjectView(R.id.progress) View mProgressBar;
    @InjectView(R.id.header_center_text_title) TextView mTitleView;

    private NotificationApi notificationApi = LineManga.createApi(NotificationApi.class);
    /**
     * Null until the first non-empty page arrives. It is kept across view recreation so onResume
     * can redraw without another request.
     */
    private List<Notification> notifications;

    private boolean hasNext;
    /**
     * Starts at 0, so the first loadNextPage asks for page 1.
     */
    private int page;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tracked in onCreate, so the impression is logged once per fragment instance, not on
        // every resume.
        LineAnalyticsUtil.ParamBuilder builder = new LineAnalyticsUtil.ParamBuilder();
        builder.setScreen("notice_list").setMenu("notice_list_content");
        LineAnalyticsUtil.trackImpression(builder.params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(jp.linebd.lbdmanga.R.layout.notification_list_fragment, container, false);
        ButterKnife.inject(this, view);

        // Header and footer views are added before setAdapter, which older ListView versions
        // require. They are added as non-selectable so taps on them are not treated as item
        // selections.
        View footer = inflater.inflate(jp.linebd.lbdmanga.R.layout.paging_footer, mListView, false);
        View footerProgress = footer.findViewById(R.id.footer_progress_bar_base);
        mListView.addFooterView(footer, null, false);
        // Stored in the base class's field so its show/hide helpers can toggle the paging footer;
        // it starts hidden.
        footerProgressView = footerProgress;
        hideFooterProgress();
        mListView.addHeaderView(inflater.inflate(jp.linebd.lbdmanga.R.layout.header_extra_space, mListView, false), null, false);
        mListView.addFooterView(inflater.inflate(jp.linebd.lbdmanga.R.layout.footer_extra_space, mListView, false), null, false);
        mListView.setOnScrollListener(new BaseAutoPagingListFragment.AutoPagingListScrollListener());

        adapter = new NotificationListAdapter(getActivity(), new ArrayList<Notification>());
        mListView.setAdapter(adapter);

        mTitleView.setVisibility(View.VISIBLE);
        mTitleView.setText(getString(jp.linebd.lbdmanga.R.string.announcement));

        // Opening the list clears the main activity's latest-notification marker and unread flag.
        if (getActivity() instanceof LineMangaMainActivity) {
            ((LineMangaMainActivity) getActivity()).setLatestNotification((Notification)null);
            ((LineMangaMainActivity) getActivity()).hasUnreadNotification = false;
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        LineAnalyticsUtil.trackScreen("notice_list");

        if (notifications != null) {
            // flush is true so the cached pages replace whatever the adapter holds instead of
            // being appended twice.
            showNotifications(notifications, true);
        } else {
            loadNextPage();
        }
    }

    @Override
    final boolean hasNextPage() {
        return hasNext;
    }

    @Override
    final void loadNextPage() {
        // Raised before the request; loadNotifications uses it to choose the progress indicator
        // and the page to fetch.
        page++;
        loadNotifications();
    }

    @OnItemClick(R.id.list)
    public void onItemClick(AdapterView<?> parent, View view, int positionNoHeader, long id) {
        if (mListView != null) {
            // List positions count the header row. For example, with one header, position 1
            // becomes 0, the first notification, and a header tap is clamped to 0.
            positionNoHeader -= mListView.getHeaderViewsCount();
            if (positionNoHeader < 0) {
                positionNoHeader = 0;
            }
        }
        if (positionNoHeader >= adapter.getCount()) { // 押されたのはフッター
            return;
        }

        Notification item = adapter.getItem(positionNoHeader);
        // Items without a URI do nothing when tapped.
        if (item != null && !TextUtils.isEmpty(item.getUri())) {
            String uriHost = "";
            if (!TextUtils.isEmpty(item.getUri())) {
                // Web links are tracked as "web"; any other URI is tracked by its host.
                if (item.getUri().startsWith("https://") || item.getUri().startsWith("http://")) {
                    uriHost = "web";
                } else {
                    uriHost = Uri.parse(item.getUri()).getHost();
                }
            }
            LineAnalyticsUtil.ParamBuilder builder = new LineAnalyticsUtil.ParamBuilder();
            builder.setScreen("notice_list").setMenu("notice_list_content").setClickTarget(uriHost)
                    .setUri(item.getUri()).put("type_id", item.getType())
                    .put("timestamp", String.valueOf(item.getTimestamp()));
            LineAnalyticsUtil.trackClick(builder.params);
            // The item is marked read by key and timestamp before its URI is opened.
            NotificationListUtil.markNotificationRead(getActivity(), item.getKey(), item.getTimestamp());
            Utils.openUrl(getActivity(), item.getUri());
        }
    }

    private void loadNotifications() {
        // Returns without a request while another load is in flight.
        if (isLoading) {
            return;
        }
        setLoading(Boolean.TRUE);
        // The first page uses the full-screen progress bar, and later pages use the footer
        // spinner.
        if (page == 1) {
            showListProgress();
        } else {
            showFooterProgress();
        }
        notificationApi.getNotificationList(page, 50).enqueue(new DefaultErrorApiCallback<NotificationListResponse>() {

            @Override
            public void success(NotificationListResponse response) {
                super.success(response);
                setLoading(Boolean.FALSE);
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
                hideFooterProgress();
                // Only non-empty pages are appended, to both the cache and the adapter (flush
                // false). An empty result shows the empty view only if nothing has been cached.
                if (response != null && response.getResult() != null) {
                    if (adapter != null && !CollectionUtils.isEmpty(response.getResult().getList())) {
                        if (notifications == null) {
                            notifications = new ArrayList<Notification>();
                        }
                        notifications.addAll(response.getResult().getList());
                        showNotifications(response.getResult().getList(), false);
                    }
                    if (CollectionUtils.isEmpty(notifications)) {
                        mEmptyView.setVisibility(View.VISIBLE);
                        mListView.setVisibility(View.GONE);
                    }
                    hasNext = response.getResult().isHasNext();
                    // The server's page number overwrites the local counter, so the next
                    // loadNextPage asks for the page after the one the server returned.
                    page = response.getResult().getPage();
                }
            }

            @Override
            public void failure(ApiResponse response) {
                super.failure(response);
                setLoading(Boolean.FALSE);
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
                hideFooterProgress();
                // Undoes the increment so the same page is requested again. For example, if page 2
                // fails, page drops back to 1 and the next load asks for 2 again.
                page--;
                // notifications may still be null here; the adapter is then just cleared and the
                // empty view shown.
                showNotifications(notifications, true);
            }
        });
    }

    /**
     * Clears the adapter when flush is set, appends data if it is not null, and then switches
     * between the empty view and the list by whether the adapter holds anything.
     */
    private void showNotifications(List<Notification> data, boolean flush) {
        if (flush) {
            adapter.clear();
        }
        if (data != null) {
            adapter.addAll(data);
            adapter.notifyDataSetChanged();
        }
        if (adapter.isEmpty()) {
            mEmptyView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
    }

    private void showListProgress() {
        // Null before injection and after the injector's reset, so the view is checked before use.
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }
}
