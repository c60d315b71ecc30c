/*
 * Lists the user's SNS connections and lets the user revoke or create each one. startLoading
 * queues the SNS types in pendingSnsTypes (only TWITTER is queued), and fetchNextAuthInfo requests
 * auth info for one type at a time, tagging each result with its type. When the queue is empty,
 * the collected authResults replace the adapter's rows. Tapping an authorised row asks for
 * confirmation, revokes it and then reloads; tapping any other row opens SnsConnectionActivity
 * with its redirect URL. The loading and revoking flags stop overlapping loads and revokes.
 */
package jp.quatenex.linemanga.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.linebd.lbdmanga.R;
import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.SnsConnectionActivity;
import jp.quatenex.linemanga.android.adapter.SnsAuthListAdapter;
import jp.quatenex.linemanga.android.api.AuthApi;
import jp.quatenex.linemanga.android.api.SnsAuthResponse;
import jp.quatenex.linemanga.android.data.SnsType;
import jp.quatenex.linemanga.android.dialog.CommonDialog;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;

/**
 * SNS連携/共有設定フラグメント
 */
public class SnsConnectionManageListFragment extends BaseInTabContentAndProgressFragment {
	private SnsAuthListAdapter adapter;
	private ListView listView;

	/**
	 * Set when a row is tapped and read when OK is pressed, so the revoke uses the type chosen by
	 * the latest tap.
	 */
	SnsType selectedSnsType;
	boolean revoking;

	/**
	 * The front of the queue is the type currently being requested; the success callback reads
	 * index 0 to tag the result, so the queue must not change while a request is in flight.
	 */
	private List<SnsType> pendingSnsTypes;
	private List<SnsAuthResponse.Result> authResults;
	/**
	 * Set by startLoading and cleared on completion, on failure and when the response arrives
	 * after the fragment is detached.
	 */
	private boolean loading;

	AuthApi authApi = LineManga.createApi(AuthApi.class);

	public SnsConnectionManageListFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final ViewGroup root =
				(ViewGroup) inflater.inflate(R.layout.sns_connection_manage_list_fragment, container, false);
		bindViews(root);

		TextView titleText = (TextView) root.findViewById(jp.quatenex.linemanga.android.R.id.header_center_text_title);
		titleText.setText(R.string.sns_connection_manage);
		titleText.setVisibility(View.VISIBLE);

		adapter = new SnsAuthListAdapter(getActivity());
		listView = (ListView) root.findViewById(jp.quatenex.linemanga.android.R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				SnsAuthResponse.Result result = (SnsAuthResponse.Result) adapterView.getItemAtPosition(position);
				if (result == null) {
					return;
				}

				// Authorised rows lead to a revoke confirmation; all other rows open the
				// connection screen.
				if (result.isAuthorised()) {
					SnsType snsType = result.getSnsType();
					if (snsType != null) {
						selectedSnsType = snsType;
						String snsName = getString(snsType.getLabelResId());
						setCommonDialog(new CommonDialog.DialogBuilder(getActivity()).setMessageText(
								getString(R.string.sns_connection_revoke_confirm, snsName))
								.setOkText(getString(R.string.lm_ok))
								.setCancelText(getString(com.tapjoy.android.R.string.cancel))
								.setOkListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										// Repeated OK taps are ignored while a revoke is in
										// flight; a successful revoke reloads the list.
										if (!revoking) {
											revoking = true;
											authApi.revoke(selectedSnsType.getCode())
													.enqueue(new DefaultErrorApiCallback<ApiResponse>() {
														@Override
														public void failure(ApiResponse response) {
															super.failure(response);
															revoking = false;
														}

														@Override
														public void success(ApiResponse response) {
															super.success(response);
															revoking = false;
															startLoading();
														}
													});
										}
									}
								})
								.showWithTag(getChildFragmentManager(), "snsConnectionRevoke"));
					}

				} else {
					Intent intent = SnsConnectionActivity.createIntent(getActivity(), result.getRedirectUrl());
					SnsConnectionManageListFragment.this.startActivity(intent);
				}
			}
		});
		return root;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reloading on every start refreshes the status after returning from
		// SnsConnectionActivity; the loading guard skips this if a load is already running.
		startLoading();
	}

	@Override
	public void onResume() {
		super.onResume();
		Map<String, String> params = new HashMap<String, String>();

		LineAnalyticsUtil.trackScreenWithParams("external_cooperation", params);
	}

	void startLoading() {
		if (loading) {
			return;
		}
		loading = true;
		showProgressView();

		// Each load starts with new lists, so results from an earlier load are discarded.
		pendingSnsTypes = new LinkedList<SnsType>();
		pendingSnsTypes.add(SnsType.TWITTER);

		authResults = new ArrayList<SnsAuthResponse.Result>();
		fetchNextAuthInfo();
	}

	private void fetchNextAuthInfo() {
		if (CollectionUtils.isEmpty(pendingSnsTypes)) {
			return;
		}

		authApi.getAuthInfo(pendingSnsTypes.get(0).getCode())
				.enqueue(new DefaultErrorApiCallback() {
					@Override
					public void success(ApiResponse response) {
						SnsAuthResponse res = (SnsAuthResponse) response;
						super.success(res);

						if (!isAdded() || getActivity() == null) {
							loading = false;
							hideProgress();
							return;
						}

						if (CollectionUtils.isEmpty(pendingSnsTypes)) {
							// not expected
							failure(res);
						}

						SnsAuthResponse.Result result = res.getResult();
						// The result is tagged with the type at the front before that type is
						// removed, so results keep the queue's order.
						result.setSnsType(pendingSnsTypes.get(0));
						authResults.add(result);
						pendingSnsTypes.remove(0);

						// Only after the last queued type has answered are the adapter rows
						// replaced and the content shown.
						if (CollectionUtils.isEmpty(pendingSnsTypes)) {
							loading = false;
							hideProgress();
							adapter.clear();
							for (SnsAuthResponse.Result authResult : authResults) {
								adapter.add(authResult);
							}
							showContent();
						} else {
							fetchNextAuthInfo();
						}
					}

					@Override
					public void failure(ApiResponse response) {
						super.failure(response);
						// A failure stops the sequence, so any remaining types are not requested
						// and the content view is not shown.
						loading = false;
						hideProgress();
					}
				});
	}
}
