package jp.quatenex.linemanga.android.license;

import java.util.List;

/**
 * The licenses of res/raw/licenses.json.
 */
public class LicenseList {

    public List<License> list;
}
