/*
 * Settings screen with three toggles: book auto-download, auto-download on Wi-Fi only, and
 * day/night mode, each kept in a boolean preference through PrefUtils. onCreateView restores the
 * boxes from the saved values. Because setChecked fires the injected handlers, it first raises a
 * suppress flag, and the matching handler lowers it, so restoring state skips effects meant for a
 * user's tap. Turning auto-download on shows a description dialog and reveals the Wi-Fi row.
 * Changing day/night mode saves the choice and returns the main activity to its tab root.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnCheckedChanged;

import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.dialog.CommonDialog;
import jp.quatenex.linemanga.android.utils.NeloUtil;
import jp.quatenex.linemanga.android.utils.PrefUtils;

public class LaboFragment extends BaseInTabFragment {
    @InjectView(R.id.auto_download_check)
    CheckBox mAutoDownloadCheck;

    @InjectView(R.id.auto_download_wifi)
    View autoDownloadWifi;

    @InjectView(R.id.auto_download_wifi_check)
    CheckBox mAutoDownloadWifiCheck;

    @InjectView(R.id.day_night_mode_check)
    CheckBox mDayNightModeCheck;

    private CommonDialog commonDialog;

    // Skip the next check change event (e.g. the one caused by restoring the saved state)
    boolean suppressAutoDownloadEvent;
    /**
     * Both flags are raised only when the saved value is true, so that setChecked(true) changes
     * the box's state and fires the handler that lowers the flag again.
     */
    boolean suppressDayNightModeEvent;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {

        View view = layoutInflater.inflate(jp.linebd.lbdmanga.R.layout.labo_fragment, container, false);
        ButterKnife.inject(this, view);

        TextView titleText = (TextView) view.findViewById(R.id.header_center_text_title);
        titleText.setText(jp.linebd.lbdmanga.R.string.labo);
        titleText.setVisibility(View.VISIBLE);

        if (PrefUtils.getInstance(getActivity()).getBooleanPref("PREF_KEY_IS_AUTO_DOWNLOAD_BOOK")){
            suppressAutoDownloadEvent = true;
        }

        if (PrefUtils.getInstance(getActivity()).getBooleanPref("PREF_KEY_IS_DAY_NIGHT_MODE")) {
            suppressDayNightModeEvent = true;
            // This fires dayNightModeCheck, which finds the flag raised and lowers it, so it
            // neither rewrites the preference nor pops the tab stack.
            mDayNightModeCheck.setChecked(true);
        }

        // When the saved value is true this fires autoDownloadCheck, which rewrites the preference
        // and runs the rest of that handler except the description dialog, including showing the Wi-Fi row.
        mAutoDownloadCheck.setChecked(PrefUtils.getInstance(getActivity()).getBooleanPref("PREF_KEY_IS_AUTO_DOWNLOAD_BOOK"));
        // Any change here fires autoDownloadWifiCheck, which only writes the same value back.
        mAutoDownloadWifiCheck.setChecked(PrefUtils.getInstance(getActivity()).getBooleanPref("PREF_KEY_IS_AUTO_DOWNLOAD_BOOK_FOR_WIFI"));
        return view;
    }

    @OnCheckedChanged(R.id.auto_download_check)
    void autoDownloadCheck(CompoundButton buttonView, boolean isChecked){
        // Copied before the flag is lowered so the dialog check below still knows this call came
        // from restoring state.
        boolean restoring = suppressAutoDownloadEvent;
        if (suppressAutoDownloadEvent ){
            suppressAutoDownloadEvent = false;
        } else {
            NeloUtil.logDebugMessage(NeloUtil.NeloDebugLevel.INFO, "AutoDownload", "AutoDownload=" + String.valueOf(isChecked));
        }

        PrefUtils.getInstance(getActivity()).setBooleanPref("PREF_KEY_IS_AUTO_DOWNLOAD_BOOK", isChecked);

        // Example: a user tap to true gives restoring false and shows the dialog; the restore in
        // onCreateView gives restoring true and skips it.
        if (isChecked && !restoring){
            commonDialog = new CommonDialog.DialogBuilder(getActivity()).setMessageText(getString(jp.linebd.lbdmanga.R.string.bookshelf_auto_download_description))
                    .setTitle(getString(jp.linebd.lbdmanga.R.string.bookshelf_auto_download)).hideOkButton()
                    .setCancelText(getString(com.tapjoy.android.R.string.ok))
                    .setCancelListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (commonDialog != null) {
                                commonDialog.dismiss();
                            }
                        }
                    }).show(getFragmentManager());
        }

        // The Wi-Fi-only option is clickable and shown only while auto-download is on; turning it
        // off hides the row but leaves its saved value as it was.
        mAutoDownloadWifiCheck.setClickable(isChecked);
        autoDownloadWifi.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }


    @OnCheckedChanged(R.id.auto_download_wifi_check)
    void autoDownloadWifiCheck(CompoundButton buttonView, boolean isChecked){
        PrefUtils.getInstance(getActivity()).setBooleanPref("PREF_KEY_IS_AUTO_DOWNLOAD_BOOK_FOR_WIFI", isChecked);
    }

    @OnCheckedChanged(R.id.day_night_mode_check)
    void dayNightModeCheck(CompoundButton buttonView, boolean isChecked){
        if (suppressDayNightModeEvent) {
            suppressDayNightModeEvent = false;
        } else {
            // The preference is written and the tab stack popped only under LineMangaMainActivity;
            // under any other activity a change leaves the saved value unchanged.
            if (getActivity() instanceof LineMangaMainActivity) {
                PrefUtils.getInstance(getActivity()).setBooleanPref("PREF_KEY_IS_DAY_NIGHT_MODE", isChecked);
                ((LineMangaMainActivity) getActivity()).popToTabRoot(true);
            }
        }
    }
}
