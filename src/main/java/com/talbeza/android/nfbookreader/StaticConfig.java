/*
 * Static, mutable app-wide settings: package name, content provider authority, default scale,
 * scroll icon resources, log switches and zoom steps.
 */
package com.talbeza.android.nfbookreader;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.setting.AppConfig;

/**
 *  アプリ全体で使う静的な初期化パラメータ
 */
public final class StaticConfig {

    //
    // 設定
    //

    /**
     * パッケージ名
     */
    public static String packageName = "jp.linebd.lbdmanga";

    /**
     * Built once when the class initializes, so a later change to packageName does not update it.
     */
    public static String contentProviderAuthority = packageName + ".ocfcontentprovider";

    public static float defaultScale = 0.0F;

    public static int scrollVerticalIcon = R.drawable.viewer_scroll_v_a;

    public static int scrollHorizontalIcon = R.drawable.viewer_scroll_h_a;

    //
    // ログ関係
    //

    public static boolean logVerbose = AppConfig.debugEnabled;
    /**
     * Every log switch except logTrace follows AppConfig.debugEnabled, read once at class
     * initialization.
     */
    public static boolean logDebug = AppConfig.debugEnabled;
    public static boolean logInfo = AppConfig.debugEnabled;
    public static boolean logWarn = AppConfig.debugEnabled;
    public static boolean logError = AppConfig.debugEnabled;
    /**
     * Always off here, so Log.trace does nothing unless this field is set at runtime.
     */
    public static boolean logTrace = false;
    public static String logTag = "Epub Viewer";  // Tag名

    /**
     * ズーム率定義値。
     */
    public static final float[] zoomSteps = {1.0f, 0.866f, 0.707f, 0.5f};
}
