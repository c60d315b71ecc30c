/*
 * Lists the devices logged in to the account, each with a logout button, and logs out the one the
 * user picks. The list comes from LoginApi and is cached in loginDevices, so a recreated view
 * redraws it without a request. It is drawn into numbered rows found by name in the layout. A
 * logout button opens a confirm dialog whose button runs LogoutTask, which calls API.logout in the
 * background behind a progress dialog. Logging out this device logs the whole app out; logging out
 * another device clears the cache and fetches the list again.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import jp.linebd.lbdmanga.R;
import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.api.LoginApi;
import jp.quatenex.linemanga.android.data.LoginDevice;
import jp.quatenex.linemanga.android.dialog.CommonDialog;
import jp.quatenex.linemanga.android.model.API;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.AlertDialogHelper;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.utils.PrefUtils;
import jp.quatenex.linemanga.android.utils.Utils;

public class LoginManageFragment extends BaseInTabFragment {

    private View progressView;
    private ArrayList<LoginDevice> loginDevices;
    private CommonDialog logoutConfirmDialog;
    private CommonDialog progressDialog;
    /**
     * True while a list request is in flight; fetchLoginDevices returns at once while it is set,
     * and both callbacks lower it.
     */
    private boolean loadingLoginDevices;

    /**
     * Created with the fragment and reused for every list request.
     */
    private LoginApi loginApi = LineManga.createApi(LoginApi.class);

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View root = layoutInflater.inflate(R.layout.loginmanage_fragment, container, false);

        TextView headerCenterText = (TextView) root.findViewById(jp.quatenex.linemanga.android.R.id.header_center_text_title);
        headerCenterText.setText(R.string.logged_in_devices);
        headerCenterText.setVisibility(View.VISIBLE);

        progressView = root.findViewById(jp.quatenex.linemanga.android.R.id.progress);

        return root;
    }



    @Override
    public void onResume() {
        super.onResume();
        LineAnalyticsUtil.trackScreen("login_device");
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A null cache leads to a request; a list this instance already loaded is redrawn into the
        // new view without the network.
        if (loginDevices == null) {
            fetchLoginDevices();
        } else {
            showLoginDevices(loginDevices);
        }
    }

    private void fetchLoginDevices() {

        if (loadingLoginDevices) return;

        loadingLoginDevices = true;
        showProgressView();

        String token = PrefUtils.getInstance(getActivity()).getToken();

        loginApi.getLoginList(token).enqueue(new DefaultErrorApiCallback() {


            @Override
            public void success(ApiResponse response) {

                // The cast relies on getLoginList's callback delivering a LoginListResponse.
                LoginApi.LoginListResponse typedResponse = (LoginApi.LoginListResponse) response;
                super.success(typedResponse);

                ArrayList<LoginDevice> loginList = typedResponse.getResult().getLogins();
                // Cached before drawing, so onActivityCreated can reuse it for a later view even
                // when drawing below returns early.
                loginDevices = loginList;

                showLoginDevices(loginList);
                if (progressView != null) progressView.setVisibility(View.GONE);
                loadingLoginDevices = false;
            }

            @Override
            public void failure(ApiResponse response) {
                super.failure(response);

                // On failure the cache keeps what it held, so a still-null cache makes the next
                // onActivityCreated try again.
                if (progressView != null) progressView.setVisibility(View.GONE);
                loadingLoginDevices = false;
            }
        });
    }

    private void showLoginDevices(ArrayList<LoginDevice> loginList) {

        // The response can arrive after the view is gone or the fragment is detached; then nothing
        // is drawn, though the list is already cached.
        if (getView() == null || !isAdded()) return;

        // All three rows are hidden first so a shorter list, such as after logging out another
        // device, leaves no stale rows visible.
        getView().findViewById(jp.quatenex.linemanga.android.R.id.logout1).setVisibility(View.GONE);
        getView().findViewById(jp.quatenex.linemanga.android.R.id.logout2).setVisibility(View.GONE);
        getView().findViewById(jp.quatenex.linemanga.android.R.id.logout3).setVisibility(View.GONE);

        // A null or empty list leaves every row hidden and the logindevices container untouched.
        if (CollectionUtils.isEmpty(loginList)) return;

        String myToken = PrefUtils.getInstance(getActivity()).getToken();
        //bind
        for (int i = 0, n = loginList.size(); i < n; i++) {
            LoginDevice device = loginList.get(i);

            // Row views are found by built names: the device at index 0 uses logout1, phone1 and
            // logoutbtn1, index 1 uses logout2, phone2 and logoutbtn2, and so on.
            getView().findViewById(Utils.getResourceId(jp.quatenex.linemanga.android.R.id.class, "logout" + (i + 1))).setVisibility(View.VISIBLE);

            TextView tv_phone = (TextView) getView().findViewById(Utils.getResourceId(jp.quatenex.linemanga.android.R.id.class, "phone" + (i + 1)));
            View logoutBtn = getView().findViewById(Utils.getResourceId(jp.quatenex.linemanga.android.R.id.class, "logoutbtn" + (i + 1)));

            String confirm;
            String desc;

            // The entry whose token matches the stored token is this device and is labelled as
            // current; other entries show their device name, which is also used in their confirm
            // text.
            if (myToken.equals(device.getLineMangaToken())) {

                tv_phone.setText(R.string.current_device);

                confirm = getString(R.string.logout_confirm);
                desc = getString(R.string.logout_description);
            } else {
                tv_phone.setText(device.getDeviceName());

                confirm = getString(R.string.logout_with, device.getDeviceName());
                desc = getString(R.string.logout_description);
            }

            // This token is what LogoutTask sends and what onPostExecute compares with the stored
            // token to choose between app logout and a list refresh.
            bindLogoutButton(logoutBtn, confirm, desc, device.getLineMangaToken());
        }

        getView().findViewById(jp.quatenex.linemanga.android.R.id.logindevices).setVisibility(View.VISIBLE);
    }

    private void showProgressView() {
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    private void bindLogoutButton(View logoutBtn, final String title, final String description, final String token) {

        logoutBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialogHelper helper = new AlertDialogHelper(getActivity());

                // The dialog message is the confirm line and the description with a blank line
                // between them.
                CommonDialog.DialogBuilder dialogBuilder = helper.buildDialogWithCancel(title + "\n\n" + description, getString(R.string.logout),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View clickedView) {
                                if (logoutConfirmDialog != null) {
                                    logoutConfirmDialog.dismiss();
                                }
                                new LogoutTask().execute(token);
                            }
                        });

                // Stored in the field so the logout listener, which runs later, can dismiss the
                // dialog it belongs to.
                logoutConfirmDialog = dialogBuilder.dialog;
                logoutConfirmDialog.show(getChildFragmentManager(), "CommonDialog");
            }
        });
    }


    /**
     * Logs out one token in the background. onPreExecute creates progressDialog before the work
     * starts, and onPostExecute dismisses it when the work ends; token and error carry the outcome
     * from the background step to onPostExecute.
     */
    class LogoutTask extends AsyncTask<String, Void, Boolean> {

        private String token;
        /**
         * Set only when logout throws, so onPostExecute can tell a thrown error from a plain false
         * result.
         */
        private Exception error;

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean res = logoutDevice(params);

            return res;
        }

        private Boolean logoutDevice(String... params) {
            // Starts false so a thrown exception still yields a non-null result for the unboxing
            // in onPostExecute.
            boolean res = false;
            token = params[0];
            try {
                res = new API(getActivity()).logout(token);
            } catch (Exception e) {
                error = e;
                if (AppConfig.debugEnabled) e.printStackTrace();
            }
            return res;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            // dismissAllowingStateLoss lets the dialog close even if the activity saved its state
            // while the task ran.
            if (progressDialog.isAdded()) {
                progressDialog.dismissAllowingStateLoss();
            }

            boolean ok = result;

            if (ok) {

                // Example: logging out the row marked as the current device matches the stored
                // token and logs the app out; any other row clears the cache and reloads the list.
                if (token.equals(PrefUtils.getInstance(getActivity()).getToken())) {
                    //doing logout
                    LineManga.getInstance().logout(false);
                } else {
                    loginDevices = null;
                    fetchLoginDevices();
                }

            } else {
                // A false result without an exception shows no message.
                if (error != null) {
                    Utils.showDefaultError(getActivity());
                }
            }

        }

        @Override
        protected void onPreExecute() {
            CommonDialog.DialogBuilder dialogBuilder = new CommonDialog.DialogBuilder(getActivity());
            // The dialog returned here is kept in the field that onPostExecute dismisses.
            progressDialog = dialogBuilder.hideButtons().setMessageOnlyText(getString(R.string.logout_processing))
                    .showWithBackStack(getFragmentManager(), "dialog");
        }
    }
}
