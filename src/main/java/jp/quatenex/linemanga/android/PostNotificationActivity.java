/*
 * Hosts a MyPostNotificationFragment for the report id passed through createIntent. When the
 * fragment reports that a comment was deleted, the activity returns RESULT_OK with a
 * "comment_deleted" flag and closes.
 */
package jp.quatenex.linemanga.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import jp.quatenex.linemanga.android.fragment.MyPostNotificationFragment;

public class PostNotificationActivity extends BaseFragmentActivity implements MyPostNotificationFragment.CommentDeleteListener {

    private static final String KEY_REPORT_ID = "key_report_id";

    public static Intent createIntent(Context context, String reportId) {
        Intent intentOpenViewer = new Intent(context, PostNotificationActivity.class);
        intentOpenViewer.putExtra(KEY_REPORT_ID, reportId);
        return intentOpenViewer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(jp.linebd.lbdmanga.R.layout.base_frame_layout_activity);

        // The report id is null when the intent carries no such extra.
        final MyPostNotificationFragment fragment = MyPostNotificationFragment.newInstance(getIntent().getStringExtra(KEY_REPORT_ID));
        // commitAllowingStateLoss lets the fragment be attached even if the activity state has
        // already been saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_container, fragment, null)
                .commitAllowingStateLoss();
    }

    @Override
    public void onCommentDeleted() {
        Intent intent = new Intent();
        // The opening screen can read this flag from the result intent to know it should refresh.
        intent.putExtra("comment_deleted", true);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
