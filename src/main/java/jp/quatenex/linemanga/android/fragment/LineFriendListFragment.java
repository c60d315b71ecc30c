/*
 * Shows a list of LINE friends or groups, picked by the "line_share_tab_type" argument, loaded
 * page by page from LineApi, with a search box that filters it, and asks for confirmation before
 * passing the tapped entry to the host activity. onActivityCreated starts loading, and each
 * successful page is appended to the adapter. If more remain, the next page is requested starting
 * after the items already held; after the last page, updateList shows either the empty view or the
 * list and search box. The loading and dataLoaded flags stop a second load from starting and let a
 * recreated view reuse data already in the adapter. Typing runs the adapter's filter and toggles
 * the clear button and the no-match text.
 */
package jp.quatenex.linemanga.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.adapter.FriendListAdapter;
import jp.quatenex.linemanga.android.api.LineApi;
import jp.quatenex.linemanga.android.data.BaseLineFriendData;
import jp.quatenex.linemanga.android.data.LineFriendsResult;
import jp.quatenex.linemanga.android.data.LineGroupsResult;
import jp.quatenex.linemanga.android.dialog.AlertDialogFragment;
import jp.quatenex.linemanga.android.dialog.CommonDialog;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;

/**
 * The host activity must implement LineFriendListListener. It also receives dialog button
 * callbacks as an AlertDialogInterface for the confirmation dialog tagged "confirm_line_share".
 */
public class LineFriendListFragment extends Fragment implements AlertDialogFragment.AlertDialogInterface {
    private ListView listView;
    private FriendListAdapter adapter;
    private View noFriendView;
    private TextView emptyTextView;
    /**
     * loading is true from the first page request until the last page arrives or a request fails.
     * dataLoaded is set only after the last page, so a failed load is retried on the next
     * onActivityCreated.
     */
    private boolean loading;
    private ProgressBar progressBar;
    private boolean dataLoaded;
    private BaseLineFriendData.LineFriendType friendType;
    private LineApi lineApi = LineManga.createApi(LineApi.class);
    LineFriendListListener listener;
    /**
     * Holds the row tapped most recently, so the confirmation dialog's OK handler can pass it on
     * after the tap has returned.
     */
    BaseLineFriendData selectedFriend;

    private View searchBox;
    EditText searchEditText;
    private View clearButton;
    private TextView searchResultEmptyText;

    /**
     * Hides the soft keyboard once the search field loses focus.
     */
    class SearchEditTextOnFocusChangeListener implements TextView.OnFocusChangeListener {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {

            if (!hasFocus) {
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                }
            }
        }
    }

    class SearchEditTextEditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {

            // A null keyEvent comes from an IME action button; for hardware keys only the down
            // press is handled. The event is consumed even when the field is empty, and the filter
            // only runs for non-empty text.
            if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                if (!TextUtils.isEmpty(getSearchText())) {
                    filterList(getSearchText(), false);
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                return true;
            }
            return false;
        }
    }

    class SearchWordWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Every change pulls focus back to the search field, including changes made by the
            // clear button.
            searchEditText.requestFocus();
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Re-filters on every edit and then shows or hides the clear button to match the new
            // text.
            filterList(editable.toString(), false);
            updateClearButtonVisibility();
        }
    }

    class ClearButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (searchEditText != null) {
                // Emptying the text fires SearchWordWatcher, which re-filters and hides the clear
                // button, so nothing else is needed here.
                searchEditText.setText("");
            }
        }
    }

    public interface LineFriendListListener {
        public abstract void onFriendSelected(BaseLineFriendData friendData);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast with ClassCastException when attached to an activity that cannot receive the
        // selection.
        if (getActivity() instanceof LineFriendListListener) {
            listener = (LineFriendListListener) getActivity();
        } else {
            throw new ClassCastException(activity.toString() + " must implement LineFriendListListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must carry the friend type; it decides which API loadData calls and which hint
        // and empty-state strings are used.
        friendType = (BaseLineFriendData.LineFriendType) getArguments().getSerializable("line_share_tab_type");
        adapter = new FriendListAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.line_friend_list, container, false);

        listView = (ListView) view.findViewById(jp.quatenex.linemanga.android.R.id.list);
        // Three header views that are not selectable are stacked above the rows. Clicks on them
        // are not delivered, and row positions include them.
        View headerExtraSpace = inflater.inflate(R.layout.header_extra_space, listView, false);
        listView.addHeaderView(headerExtraSpace, listView, false);
        headerExtraSpace = inflater.inflate(R.layout.header_extra_space, listView, false);
        listView.addHeaderView(headerExtraSpace, listView, false);
        headerExtraSpace = inflater.inflate(R.layout.header_extra_space_for_tab, listView, false);
        listView.addHeaderView(headerExtraSpace, listView, false);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // getItemAtPosition on the ListView goes through its header-aware adapter, so
                // position i, which counts the three headers, still maps to the right friend.
                BaseLineFriendData friend = (BaseLineFriendData) adapterView.getItemAtPosition(i);
                selectedFriend = friend;
                String message = "";
                if (friendType == BaseLineFriendData.LineFriendType.Friend) {
                    message = getString(R.string.line_friend_share_confirm);
                } else if (friendType == BaseLineFriendData.LineFriendType.Group) {
                    message = getString(R.string.line_group_share_confirm);
                }
                // OK on this dialog forwards the selection directly. onDialogButtonClick handles
                // the same tag when the dialog reports through AlertDialogInterface.
                new CommonDialog.DialogBuilder(getActivity())
                        .setMessageText(message)
                        .setOkListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (selectedFriend != null) {
                                    listener.onFriendSelected(selectedFriend);
                                }
                            }
                        })
                        .showWithTag(getChildFragmentManager(), "confirm_line_share");
            }
        });
        // Touching the list hides the keyboard. Returning false lets scrolling and item clicks go
        // on as usual.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                }
                return false;
            }
        });

        noFriendView = view.findViewById(jp.quatenex.linemanga.android.R.id.nofriend);
        emptyTextView = (TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.empty_text);
        // The list and the empty view both start hidden; updateList decides which one appears.
        listView.setVisibility(View.GONE);
        noFriendView.setVisibility(View.GONE);

        progressBar = (ProgressBar) view.findViewById(jp.quatenex.linemanga.android.R.id.progress);
        // Hidden at first; onActivityCreated shows it again when data still has to be loaded.
        hideProgress();

        // for search
        searchBox = view.findViewById(jp.quatenex.linemanga.android.R.id.search_box);
        searchEditText = (EditText) view.findViewById(jp.quatenex.linemanga.android.R.id.edittext);
        searchResultEmptyText = (TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.search_result_empty_text);
        if (friendType == BaseLineFriendData.LineFriendType.Friend) {
            searchEditText.setHint(R.string.search_share_friend);
            searchResultEmptyText.setText(R.string.line_share_label_friend_empty);
        } else if (friendType == BaseLineFriendData.LineFriendType.Group) {
            searchEditText.setHint(R.string.search_share_group);
            searchResultEmptyText.setText(R.string.line_share_label_group_empty);
        }
        searchEditText.addTextChangedListener(new SearchWordWatcher());
        searchEditText.setOnEditorActionListener(new SearchEditTextEditorActionListener());
        searchEditText.setOnFocusChangeListener(new SearchEditTextOnFocusChangeListener());
        clearButton = view.findViewById(jp.quatenex.linemanga.android.R.id.search_clear_button);
        clearButton.setOnClickListener(new ClearButtonListener());

        // The search box stays hidden until showListView runs, so it never appears over an empty
        // result.
        searchBox.setVisibility(View.GONE);
        hideSearchResultEmptyText();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When the view is recreated after loading finished, the adapter still holds the data, so
        // the list is only redrawn. If a load is still running, only the progress bar is shown and
        // the pending callbacks finish the job.
        if (!dataLoaded) {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            if (loading) {
                return;
            }
            loading = true;
            loadData();
        } else {
            updateList();
        }
    }

    /**
     * Success casts the generic response to the friends result; pages are appended in arrival
     * order.
     */
    private DefaultErrorApiCallback<LineFriendsResult> friendsCallback = new DefaultErrorApiCallback() {
        @Override
        public void success(ApiResponse response) {
            LineFriendsResult result = (LineFriendsResult) response;
            super.success(result);
            if (result.getContacts() != null) {
                adapter.addAll(result.getContacts());
            }
            // 次のデータがあれば続けて読み込む
            int end = result.getStart() + result.getCount() - 1;
            // For example, with total 1200 and pages of 500: start 1, count 500 gives end 500, so
            // load again from 501; start 501 gives end 1000, so load from 1001; start 1001, count
            // 200 gives end 1200, which is not below 1200, so the list is finished.
            if (end < result.getTotal()) {
                loadData();
            } else {
                updateList();
                hideProgress();
                dataLoaded = true;
                loading = false;
            }
        }

        @Override
        public void failure(ApiResponse response) {
            // Pages already added stay in the adapter. Because dataLoaded remains false, a later
            // onActivityCreated resumes from the adapter size plus one.
            super.failure(response);
            hideProgress();
            loading = false;
        }
    };

    /**
     * Same paging and completion logic as friendsCallback, but for group results.
     */
    private DefaultErrorApiCallback<LineGroupsResult> groupsCallback = new DefaultErrorApiCallback() {
        @Override
        public void success(ApiResponse response) {
            LineGroupsResult result = (LineGroupsResult) response;
            super.success(result);
            if (result.getGroups() != null) {
                adapter.addAll(result.getGroups());
            }
            // 次のデータがあれば続けて読み込む
            int end = result.getStart() + result.getCount() - 1;
            if (end < result.getTotal()) {
                loadData();
            } else {
                updateList();
                hideProgress();
                dataLoaded = true;
                loading = false;
            }
        }

        @Override
        public void failure(ApiResponse response) {
            super.failure(response);
            hideProgress();
            loading = false;
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // A confirmation dialog left over from before the fragment paused is dismissed, so the
        // user has to tap a row again. Dismissing with state loss avoids failing if state has
        // already been saved.
        CommonDialog dialog = (CommonDialog)getChildFragmentManager().findFragmentByTag("confirm_line_share");
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
    }

    @Override
    public final void onDialogButtonClick(AlertDialogFragment dialog, int which) {
        String tag = dialog.getTag();
        // Only the positive button of the share confirmation dialog forwards the selection; any
        // other dialog or button is ignored.
        if ("confirm_line_share".equals(tag) && which == DialogInterface.BUTTON_POSITIVE) {
            // 友達friendをLINEで共有
            if (selectedFriend != null) {
                listener.onFriendSelected(selectedFriend);
            }
        }
    }

    @Override
    public final void onDialogCancelled(AlertDialogFragment dialog) {
    }

    private void updateList() {
        // Load callbacks can arrive after the fragment is detached; UI work is skipped then,
        // though the caller still updates its flags.
        if (!isAdded()) {
            return;
        }
        hideProgress();

        // With no entries, the type-specific empty message is shown and both the list and the
        // search box are hidden.
        if (adapter.allFriends.size() == 0) {
            if (friendType == BaseLineFriendData.LineFriendType.Friend) {
                emptyTextView.setText(R.string.line_share_label_friend_empty);
            } else if (friendType == BaseLineFriendData.LineFriendType.Group) {
                emptyTextView.setText(R.string.line_share_label_group_empty);
            }
            noFriendView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            searchBox.setVisibility(View.GONE);
        } else {
            adapter.notifyDataSetChanged();
            // A search typed before loading finished is applied now. The list becomes visible only
            // when the filter completes, so unfiltered rows are not shown first.
            if (!TextUtils.isEmpty(getSearchText())) {
                filterList(getSearchText(), true);
            } else {
                showListView();
            }
            updateClearButtonVisibility();
        }
    }

    private void loadData() {
        // Request positions are 1-based: with 0 items held the request starts at 1, and with 500
        // held it starts at 501.
        int start = adapter.allFriends.size() + 1;
        if (friendType == BaseLineFriendData.LineFriendType.Friend) {
            // Pages are requested 500 entries at a time. An unrecognised friend type sends no
            // request.
            lineApi.getLineFriends(500, start).enqueue(friendsCallback);
        } else if (friendType == BaseLineFriendData.LineFriendType.Group) {
            lineApi.getLineGroups(500, start).enqueue(groupsCallback);
        }
    }

    /**
     * Shows the list together with the search box and hides the empty view.
     */
    private void showListView() {
        listView.setVisibility(View.VISIBLE);
        searchBox.setVisibility(View.VISIBLE);
        noFriendView.setVisibility(View.GONE);
    }

    /**
     * The null checks in these helpers cover calls made before onCreateView has found the views.
     */
    private void hideProgress() {
        if (progressBar == null) {
            return;
        }
        progressBar.setVisibility(View.GONE);
    }

    private void showClearButton() {
        if (clearButton == null) {
            return;
        }
        clearButton.setVisibility(View.VISIBLE);
    }

    private void hideClearButton() {
        if (clearButton == null) {
            return;
        }
        clearButton.setVisibility(View.GONE);
    }

    /**
     * The clear button is visible only while the search field has text.
     */
    private void updateClearButtonVisibility() {
        if (searchEditText == null) {
            return;
        }
        if (TextUtils.isEmpty(getSearchText())) {
            hideClearButton();
        } else {
            showClearButton();
        }
    }

    private void hideSearchResultEmptyText() {
        if (searchResultEmptyText == null) {
            return;
        }
        searchResultEmptyText.setVisibility(View.GONE);
    }

    private String getSearchText() {
        // Returns null only before the view has been created; callers treat null as "no search".
        return searchEditText != null ? searchEditText.getText().toString() : null;
    }

    private void filterList(String word, final boolean showList) {
        // Without a word or any loaded entries the filter is skipped, but the list is still
        // revealed when the caller asks for it.
        if (word == null || adapter.allFriends.size() <= 0) {
            if (showList) {
                showListView();
            }
            return;
        }
        // The adapter's Filter works asynchronously and reports the match count on completion; a
        // count of 0 shows the no-match text instead of leaving a blank list.
        adapter.getFilter().filter(word, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int result) {
                if (showList) {
                    showListView();
                }
                if (result == 0) {
                    if (LineFriendListFragment.this.searchResultEmptyText != null) {
                        LineFriendListFragment.this.searchResultEmptyText.setVisibility(View.VISIBLE);
                    }
                } else {
                    hideSearchResultEmptyText();
                }
            }
        });
    }
}
