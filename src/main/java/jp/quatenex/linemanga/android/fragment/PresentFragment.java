/*
 * Shows a paged list of presents from the mission-event API, loading the first page on start and
 * more pages as the list nears its end. loadPresents requests page + 1, the callbacks store the
 * returned page and hasNext, and loadGeneration lets a reset discard responses already in flight.
 * Tapping an entry opens its apply form and remembers the present; a PresentApplyEvent, received
 * only between onResume and onPause, then marks its incentive as received. Tapping receive marks
 * it directly and shows a dialog, and dismissing that dialog reloads the list from the first page.
 */
package jp.quatenex.linemanga.android.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import de.greenrobot.event.EventBus;

import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.adapter.PresentAdapter;
import jp.quatenex.linemanga.android.api.MissionEventApi;
import jp.quatenex.linemanga.android.data.Present;
import jp.quatenex.linemanga.android.dialog.CommonDialog;
import jp.quatenex.linemanga.android.eventbus.PresentApplyEvent;
import jp.quatenex.linemanga.android.network.ApiCallback;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.utils.CheckIntervalBoolean;
import jp.quatenex.linemanga.android.utils.Utils;

public class PresentFragment extends BaseInTabFragment implements PresentAdapter.PresentActionListener {
    @InjectView(R.id.list) ListView mListView;
    @InjectView(R.id.empty_view) View mEmptyView;
    @InjectView(R.id.progress) View mProgress;

    private PresentAdapter adapter;
    /**
     * Last page number returned by the server, 0 before any response; each request asks for page +
     * 1.
     */
    private int page; // 첫 로딩이 0, 1, 2, ...로 로딩
    private boolean loading;
    /**
     * Incremented when the list is reset. Each request captures the value when it starts, and its
     * callback does nothing if the value has changed since.
     */
    private int loadGeneration;
    private boolean hasNext;
    /**
     * Present whose apply form was last opened, consumed by onEvent.
     */
    private Present selectedPresent;
    private MissionEventApi missionEventApi = LineManga.createApi(MissionEventApi.class);
    private CheckIntervalBoolean clickGuard = new CheckIntervalBoolean();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = 0;

        adapter = new PresentAdapter(getActivity());
        adapter.listener = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(jp.linebd.lbdmanga.R.layout.present_list_fragment, container, false);

        ButterKnife.inject(this, rootView);

        TextView textView = (TextView) rootView.findViewById(R.id.header_center_text_title);
        textView.setVisibility(View.VISIBLE);
        textView.setText(jp.linebd.lbdmanga.R.string.present);

        mListView.setAdapter(adapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // An empty visible range, as before layout, is ignored.
                if (visibleItemCount == 0) {
                    return;
                }

                // Loading starts when the visible rows come within five of the end: first 10 with
                // 6 visible and 20 in total gives 16 >= 15, so the next page is requested.
                if (firstVisibleItem + visibleItemCount >= totalItemCount - 5) {
                    if (loading || !hasNext) {
                        return;
                    }
                    loadPresents();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        loadPresents();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so events posted while the fragment is paused do not
        // reach onEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(PresentApplyEvent event) {
        if (selectedPresent != null && selectedPresent.getMissionEventIncentive() != null) {
            final int incentiveId = selectedPresent.getMissionEventIncentive().getId();
            // selectedPresent is cleared before the request, so a second event without a new entry
            // click sends nothing.
            selectedPresent = null;

            missionEventApi.updateReceivedOn(incentiveId).enqueue(new ApiCallback<ApiResponse>() {
                @Override
                public void success(ApiResponse response) {
                    super.success(response);
                    if (!isAdded() || getActivity() == null || adapter == null) {
                        return;
                    }
                    adapter.enteredIds.add(incentiveId);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void loadPresents() {
        // The first load (page 0) always proceeds, even though hasNext is still false; later loads
        // need hasNext, and only one request runs at a time.
        if (loading || (page != 0 && !hasNext)) {
            return;
        }
        loading = true;
        showProgress5();
        final int generation = loadGeneration;

        missionEventApi.getPresentList(page + 1).enqueue(new DefaultErrorApiCallback<MissionEventApi.PresentListResponse>() {

            @Override
            public void success(MissionEventApi.PresentListResponse response) {
                super.success(response);
                // A response from before a reset is dropped without touching loading, which the
                // reset has already cleared.
                if (generation != loadGeneration) {
                    return;
                }
                if (mProgress != null) {
                    mProgress.setVisibility(View.GONE);
                }
                // Progress and loading are cleared before the isAdded check, so a detached
                // fragment is not left marked as loading.
                loading = false;
                if (!isAdded() || getActivity() == null || adapter == null) {
                    return;
                }

                page = response.getResult().getPage();
                hasNext = response.getResult().isHasNext();
                // Page 1 replaces the current contents; later pages are appended.
                if (page == 1) {
                    adapter.clear();
                }
                adapter.addAll(response.getResult().getPresents());
                adapter.notifyDataSetChanged();

                if (adapter.getCount() == 0) {
                    mEmptyView.setVisibility(View.VISIBLE);
                } else {
                    mEmptyView.setVisibility(View.GONE);
                }
            }

            @Override
            public void failure(ApiResponse response) {
                super.failure(response);
                if (generation != loadGeneration) {
                    return;
                }
                if (mProgress != null) {
                    mProgress.setVisibility(View.GONE);
                }
                // Failure leaves page unchanged, so the next trigger retries the same page.
                loading = false;
            }
        });
    }

    @Override
    public final void onEntryClick(final Present present) {
        // A click is ignored when clickGuard.checkInterval() returns true; the same guard covers
        // both entry and receive clicks.
        if (clickGuard.checkInterval()) {
            return;
        }
        if (present != null && present.getMissionEventIncentive() != null) {

            selectedPresent = present;
            String url = present.getMissionEventIncentive().getApplyFormUri();
            Utils.openUrl(getActivity(), url);
        }
    }

    @Override
    public final void onReceiveClick(final Present present) {
        if (clickGuard.checkInterval()) {
            return;
        }
        if (present != null && present.getMissionEventIncentive() != null) {
            showProgress5();

            missionEventApi.updateReceivedOn(present.getMissionEventIncentive().getId()).enqueue(new DefaultErrorApiCallback<ApiResponse>() {

                @Override
                public void failure(ApiResponse response) {
                    super.failure(response);
                    if (mProgress != null) {
                        mProgress.setVisibility(View.GONE);
                    }
                }

                @Override
                public void success(ApiResponse response) {
                    super.success(response);
                    if (mProgress != null) {
                        mProgress.setVisibility(View.GONE);
                    }
                    if (!isAdded() || getActivity() == null) {
                        return;
                    }

                    String message = getString(jp.linebd.lbdmanga.R.string.present_receive_message, present.getMissionEventIncentive().getLabel());
                    CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(getActivity());
                    builder.setMessageText(message).setTitle(null)
                    .setCancelText(getString(jp.linebd.lbdmanga.R.string.lm_ok)).hideOkButton()
                    .setDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Dismissal restarts from the first page. The generation bump makes
                            // any in-flight page callback ignore its result (one started at 3 sees
                            // 4), clearing loading lets the new request start, and page 0 makes it
                            // ask for page 1.
                            loadGeneration++;
                            loading = false;
                            page = 0;
                            adapter.clear();
                            loadPresents();
                        }
                    });
                    builder.dialog.show(getChildFragmentManager(), "CommonDialog");
                }
            });
        }
    }

    private void showProgress5() {
        // mProgress is null before injection, hence the check.
        if (mProgress != null) {
            mProgress.setVisibility(View.VISIBLE);
        }
    }
}
