/*
 * Shows a grid of report reasons and hands the chosen one back to the caller as an activity
 * result. The caller builds the intent with createCommentReportIntent (type 1, comment reasons) or
 * createIndiesReportIntent (type 2, indies reasons), along with the currently selected reason id.
 * onCreate fills the adapter from the matching enum and pre-checks that reason. A tap returns the
 * id through setResult, and getReportReasonId reads it from the result intent.
 */
package jp.quatenex.linemanga.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnItemClick;

import jp.quatenex.linemanga.android.adapter.UserReportReasonListAdapter;
import jp.quatenex.linemanga.android.data.CommentUserReportReason;
import jp.quatenex.linemanga.android.data.IndiesUserReportReason;

public class UserReportReasonListActivity extends BaseFragmentActivity {

	@InjectView(R.id.grid)
	GridView mGridView;

	private UserReportReasonListAdapter adapter;

	/**
	 * Defaults to -1 when the extra is missing, so no row is pre-checked.
	 */
	private int reportReasonId;
	private int reportType;

	private static final String EXTRA_REPORT_REASON_ID = "reportReasonId";
	private static final String EXTRA_REPORT_TYPE = "reportType";

	public static Intent createCommentReportIntent(Context context, int reportReasonId) {
		Intent intent = new Intent(context, UserReportReasonListActivity.class);
		intent.putExtra(EXTRA_REPORT_TYPE, 1);
		intent.putExtra(EXTRA_REPORT_REASON_ID, reportReasonId);
		return intent;
	}

	public static Intent createIndiesReportIntent(Context context, int reportReasonId) {
		Intent intent = new Intent(context, UserReportReasonListActivity.class);
		intent.putExtra(EXTRA_REPORT_TYPE, 2);
		intent.putExtra(EXTRA_REPORT_REASON_ID, reportReasonId);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(jp.linebd.lbdmanga.R.layout.user_report_reason_list_activity);
		ButterKnife.inject(this);

		Intent intent = getIntent();
		// A missing or unknown type (0 by default) matches neither case, leaving the grid empty.
		this.reportType = intent.getIntExtra(EXTRA_REPORT_TYPE, 0);
		this.reportReasonId = intent.getIntExtra(EXTRA_REPORT_REASON_ID, -1);
		this.adapter = new UserReportReasonListAdapter(this);

		mGridView.setAdapter(this.adapter);
		switch (reportType) {
			case 1: {
				// position counts only the rows actually added, so it stays equal to the adapter
				// index when deprecated comment reasons are skipped.
				int position = 0;
				for (CommentUserReportReason reason : CommentUserReportReason.values()) {
					if (reason.isDeprecated()) {
						continue;
					}
					adapter.add(new UserReportReasonListAdapter.AdapterItem(reason.getId(), reason.getLabelResId()));
					if (reason.getId() == reportReasonId) {
						mGridView.setItemChecked(position, true);
					}
					position++;
				}
				break;
			}
			case 2: {
				int position = 0;
				// Indies reasons have no deprecated filter, so every enum value is listed.
				for (IndiesUserReportReason reason : IndiesUserReportReason.values()) {
					adapter.add(new UserReportReasonListAdapter.AdapterItem(reason.getId(), reason.getLabelResId()));
					if (reason.getId() == reportReasonId) {
						mGridView.setItemChecked(position, true);
					}
					position++;
				}
				break;
			}
		}
	}

	@SuppressWarnings("unused")
	@OnItemClick(R.id.grid)
	void onReportReasonSelect(View view, int position, long itemId) {
		Intent returnIntent = new Intent();
		// Returns the grid's item id, as supplied by the adapter, cast to int under the same extra
		// key the caller reads.
		returnIntent.putExtra(EXTRA_REPORT_REASON_ID, (int) itemId);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	/**
	 * Returns -1 for a null intent or one without the extra, such as a result from a cancelled
	 * screen.
	 */
	public static int getReportReasonId(Intent data) {
		if (data != null) {
			return data.getIntExtra(EXTRA_REPORT_REASON_ID, -1);
		} else {
			return -1;
		}
	}

}
