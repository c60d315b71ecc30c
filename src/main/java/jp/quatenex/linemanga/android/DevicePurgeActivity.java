/*
 * Shows the login devices passed in the launching intent and lets the user log one of them out so
 * that a new login can go through. onCreate fills three fixed rows from the "DEVICE" list, and
 * each row's button leads to confirmLogout, whose dialog starts a LogoutTask on that row's index.
 * The task calls API.logout with the chosen device's token in the background. On success it hides
 * the row, sets reloginReady and swaps the back button for the relogin button. The relogin button
 * returns RESULT_OK to the caller only after reloginReady is set; before that it acts as back.
 */
package jp.quatenex.linemanga.android;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import jp.quatenex.linemanga.android.data.LoginDevice;
import jp.quatenex.linemanga.android.dialog.CommonDialog;
import jp.quatenex.linemanga.android.model.API;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.AlertDialogHelper;
import jp.quatenex.linemanga.android.utils.CheckIntervalBoolean;
import jp.quatenex.linemanga.android.utils.Utils;

/**
 * ログイン認証数の超える時、発生される画面
 */
public class DevicePurgeActivity extends BaseFragmentActivity {

	/**
	 * Read from the "DEVICE" extra; the code indexes 0 to 2 directly, so it needs at least three
	 * entries.
	 */
	private ArrayList<LoginDevice> devices;
    private CommonDialog processingDialog;
	private CheckIntervalBoolean intervalGuard;
    /**
     * Set only after a logout succeeds; it decides whether the relogin button ends with RESULT_OK
     * or acts as back.
     */
    private boolean reloginReady = false;
	/**
	 * Kept as a field so the dialog's own button listener can dismiss it after starting the
	 * logout.
	 */
	CommonDialog logoutDialog;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(jp.linebd.lbdmanga.R.layout.device_purge_main);
		intervalGuard = new CheckIntervalBoolean();

		Spanned des1 = Html.fromHtml(getString(jp.linebd.lbdmanga.R.string.login_upper_limit_exceeded_description));

		TextView descriptionTextView = (TextView) findViewById(R.id.login_upper_limit_exceeded_description);
		descriptionTextView.setText(des1);

		// The unchecked cast relies on the caller putting an ArrayList of LoginDevice under
		// "DEVICE"; any other type throws ClassCastException here.
		devices = (ArrayList<LoginDevice>) getIntent().getSerializableExtra("DEVICE");

		((TextView) findViewById(R.id.phone1)).setText(devices.get(0).getDeviceName());
		((TextView) findViewById(R.id.phone2)).setText(devices.get(1).getDeviceName());
		((TextView) findViewById(R.id.phone3)).setText(devices.get(2).getDeviceName());

		// Each button passes its row's fixed index, which LogoutTask later maps back to the row
		// view logout1, logout2 or logout3 to hide.
		findViewById(R.id.logoutbtn1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirmLogout(0);
			}
		});
		findViewById(R.id.logoutbtn2).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirmLogout(1);
			}
		});
		findViewById(R.id.logoutbtn3).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirmLogout(2);
			}
		});

        Button backBtn = (Button) findViewById(R.id.back_button);
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });
        final Button reloginBtn = (Button) findViewById(R.id.relogin_bottun);
        reloginBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(reloginReady) {
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                }  else {
                    onBackPressed();
                }
            }
        });
        // Hidden until a logout succeeds, so at first only the back button leaves the screen.
        reloginBtn.setVisibility(View.GONE);
	}

	/**
	 * 選択した端末のログアウトを確認する
	 */
	public final void confirmLogout(final int index) {
		// When checkInterval returns true the tap is dropped and no dialog opens; the null check
		// covers a call made before onCreate has built the guard.
		if(intervalGuard != null && intervalGuard.checkInterval()) {
			return;
		}
		String title = getString(jp.linebd.lbdmanga.R.string.logout_with, devices.get(index).getDeviceName());
		String description = getString(jp.linebd.lbdmanga.R.string.logout_description);
		AlertDialogHelper helper = new AlertDialogHelper(this);
		// The logout button starts the task first and then dismisses this dialog; the row index
		// reaches the task through the final parameter.
		logoutDialog = helper.buildDialogWithCancel(title + "\n\n" + description, getString(jp.linebd.lbdmanga.R.string.logout),
				new View.OnClickListener() {
			public void onClick(View v) {
				new LogoutTask().execute(index);
                if (logoutDialog != null) {
                    logoutDialog.dismiss();
                }
			}
		}).dialog;
		logoutDialog.show(getSupportFragmentManager(), "CommonDialog");
	}

	class LogoutTask extends AsyncTask<Integer, Void, Boolean> {
        private Exception exception;
        /**
         * Stored in the background step so onPostExecute knows which row to hide.
         */
        private int deviceIndex;

		@Override
		protected void onPreExecute() {
            // This message-only dialog has no buttons and stays up until onPostExecute dismisses
            // it.
            processingDialog = new CommonDialog.DialogBuilder(DevicePurgeActivity.this)
                    .hideButtons().setMessageOnlyText(getString(jp.linebd.lbdmanga.R.string.logout_processing))
                    .showWithBackStack(getSupportFragmentManager(), "dialog");
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			return logoutDevice(params);
		}

        private Boolean logoutDevice(Integer... param) {
            deviceIndex = param[0];
			LoginDevice device = devices.get(deviceIndex);
            try {
                API api = new API(DevicePurgeActivity.this);
                // The result is whatever API.logout returns; any exception is kept in the field
                // and turned into false.
                return api.logout(device.getLineMangaToken());
            } catch (Exception e) {
                exception = e;
                if (AppConfig.debugEnabled) {
                    e.printStackTrace();
                }
            }
            return false;
		}

        @Override
        protected void onPostExecute(Boolean result) {
            // isAdded covers the case where the dialog fragment is not attached;
            // dismissAllowingStateLoss lets it close even after the activity has saved its state.
            if (processingDialog.isAdded()) {
                processingDialog.dismissAllowingStateLoss();
            }

            // Example: a success for index 1 hides logout2, then the relogin button shows and the
            // back button hides, so the screen's own buttons only allow relogin.
            if (result) {
                if (deviceIndex == 0) {
                    View view_item = findViewById(R.id.logout1);
                    ((ViewGroup) view_item).setVisibility(View.GONE);
                } else if (deviceIndex == 1) {
                    View view_item = findViewById(R.id.logout2);
                    ((ViewGroup) view_item).setVisibility(View.GONE);
                } else if (deviceIndex == 2) {
                    View view_item = findViewById(R.id.logout3);
                    ((ViewGroup) view_item).setVisibility(View.GONE);
                }
                reloginReady = true;
                Button reloginBtn = (Button)findViewById(R.id.relogin_bottun);
                reloginBtn.setVisibility(View.VISIBLE);
                ((Button) findViewById(R.id.back_button)).setVisibility(View.GONE);
                return;
            }

            // A false result with no exception ends silently; only a thrown exception shows the
            // default error.
            if (exception != null) {
                Utils.showDefaultError(DevicePurgeActivity.this);
            }
        }
	}

}
