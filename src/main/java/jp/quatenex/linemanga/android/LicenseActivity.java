/*
 * Shows the license list in a vertical RecyclerView under a titled header and reports a screen
 * view each time the activity resumes.
 */
package jp.quatenex.linemanga.android;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.HashMap;

import jp.quatenex.linemanga.android.license.LicenseAdapter;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;

public class LicenseActivity extends BaseFragmentActivity {

    @InjectView(R.id.recycler_view)
    RecyclerView recyclerView;

    @InjectView(R.id.header_center_text_title)
    TextView headerTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(jp.linebd.lbdmanga.R.layout.license_activity);
        // Must follow setContentView, since the injected views are looked up in that layout.
        ButterKnife.inject(this);

        headerTitle.setText(jp.linebd.lbdmanga.R.string.license);
        headerTitle.setVisibility(View.VISIBLE);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new LicenseAdapter(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends the "license" screen name with an empty parameter map.
        LineAnalyticsUtil.trackScreenWithParams("license", new HashMap());
    }

}
