/*
 * Chooses the ad request endpoint. Each environment flag compares two constant strings, so
 * isProduction is the only flag that returns true and getRequestUrl returns the production URL.
 * The mock branch would instead read a URL field from the app's BuildConfig by reflection.
 */
package com.veltanex.adrequest;

import android.content.Context;

import com.veltanex.AppContextHolder;

import java.lang.reflect.Field;

/**
 * <p>広告リクエスト先URLを保持するクラスです。</p>
 */
public class AdRequestUrls {
    /**
     * <p>モック環境判定フラグを返却します。</p>
     *
     * @return true モック環境の場合
     */
    public static boolean isMock() {
        if ("prod".equals("mock")) {
            return true;
        }
        return false;
    }

    /**
     * <p>ステージング環境判定フラグを返却します。</p>
     *
     * @return true ステージング環境の場合
     */
    public static boolean isStaging() {
        if ("prod".equals("stg")) {
            return true;
        }
        return false;
    }

    /**
     * <p>開発環境判定フラグを返却します。</p>
     *
     * @return true 開発環境の場合
     */
    public static boolean isDev() {
        if ("prod".equals("dev")) {
            return true;
        }
        return false;
    }

    /**
     * <p>本番環境判定フラグを返却します。</p>
     *
     * @return true 本番環境の場合
     */
    public static boolean isProduction() {
        return true;
    }

    /**
     * <p>広告リクエストURLを返却します。</p>
     * <ul>
     *     <li>モック環境はgradle経由で指定されたパスを返却します</li>
     *     <li>それ以外の環境は環境ごとのURLを返却します</li>
     * </ul>
     *
     * @return String 広告リクエストURL
     */
    public static String getRequestUrl() {
        // モック環境ではアプリのBuildConfigから広告リクエスト先URLを取得する
        if (isMock()) return getBuildConfigUrl();
        // Dev is checked before production and uses the staging host.
        if (isDev()) return "https://stg-ads.example/load_ad";
        if (isProduction()) return "https://ads.example/load_ad";
        if (isStaging()) return "https://stg-ads.example/load_ad";
        // 上記以外の場合のフォールバック値
        return "https://stg-ads.example/load_ad";
    }

    /**
     * <p>gradle経由で設定されたURLを返却します。</p>
     *
     * @return String 広告リクエストURL
     */
    private static String getBuildConfigUrl () {
        Context context = AppContextHolder.getContext();
        String url = "";
        try {
            // Looks up the public static GAD_REQUEST_URL field on the BuildConfig class in the
            // app's package and appends "/load_ad" to its value.
            Class<?> buildConfig = Class.forName(context.getPackageName() + ".BuildConfig");
            Field field = buildConfig.getField("GAD_REQUEST_URL");
            Object value = field.get(null);
            url = (String) value;
            url += "/load_ad";
        } catch (Exception e) {
            // Any failure falls back to a fixed local URL: a null context, a missing class or
            // field, or a value that is not a String.
            url = "http://10.0.2.2:3000/load_ad";
        }
        return url;
    }
}
