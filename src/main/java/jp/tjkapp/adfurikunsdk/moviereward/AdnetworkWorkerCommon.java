/*
 * Base class for per-network ad workers: a mediator calls setupWorker to copy its handler, app and
 * device ids and the network's settings into fields, then subclasses implement initWorker,
 * isEnable, isPrepared and the preload and play hooks. Custom key/value params are filtered by
 * setCustomParams and copied into each impression, finish and click report, and those reports are
 * sent on a new thread. setupWorker clears customParams, so params must be set after it.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.os.Bundle;
import android.os.Handler;

import com.glossomadslib.util.VeltaNexUtils;

import java.util.HashMap;
import java.util.Map;

abstract class AdnetworkWorkerCommon {
    protected MovieMediatorCommon mediator;
    /**
     * Package-private so the mediator can read it directly; getPrepared and setPrepared wrap the
     * same flag.
     */
    boolean prepared = false;
    protected boolean resumed = false;

    protected Handler handler;
    protected String appId;
    protected int loadType;
    protected Bundle params;
    protected String deviceId;
    protected String userAdId;
    protected String adnetworkKey;
    protected int weight;
    protected String packageName;
    protected String declaredPackageName;
    protected Map<String, String> customParams = new HashMap<>();
    protected boolean testMode;

    /**
     * Must run before any method that uses mediator, handler or the ids, since they stay null
     * until here; the mediator reference itself is stored only after the weight lookup.
     */
    protected final void setupWorker(AdInfoDetail info, MovieMediatorCommon mediator) {
        this.handler = mediator.handler;
        appId = mediator.appId;
        params = info.convertParamToBundle();
        deviceId = mediator.deviceId;
        userAdId = info.userAdId;
        adnetworkKey = info.adnetworkKey;

        String currentCountryCode = Util.getCurrentCountryCode();
        // Weight is taken only for the current country; if the map has no entry or a null one, the
        // previous value is kept (0 on a new worker). Example: weights {JP=5} with country JP
        // gives 5, while country US leaves weight unchanged.
        if (info.weight.containsKey(currentCountryCode)) {
            Integer w = info.weight.get(currentCountryCode);
            if (null != w) {
                weight = w;
            }
        }
        this.mediator = mediator;
        AdfurikunSdk sdk = AdfurikunSdk.getInstance();
        // Lowercased here, then compared case-sensitively in checkPackageName against
        // declaredPackageName, which this class does not assign.
        packageName = sdk.appInfo.packageName.toLowerCase();
        testMode = "1".equals(info.testMode);
        // Wipes any params set earlier, so setCustomParams has to be called after setup for them
        // to be reported.
        customParams.clear();
    }

    /**
     * Only logs warnings on a mismatch; the caller decides what a false result means.
     */
    protected final boolean checkPackageName() {
        if (!packageName.equals(declaredPackageName)) {
            LogUtil.debug_w("adfurikun", "*******************************************************");
            LogUtil.debug_w("adfurikun", "It is different from the package name that is declared.");
            LogUtil.debug_w("adfurikun", "Please AppID is sure not wrong.");
            LogUtil.debug_w(
                    "adfurikun",
                    "アプリのパッケージ名が申告されているものと違うようです。");

            LogUtil.debug_w("adfurikun", "広告枠IDが間違っていないか確認してください。");
            LogUtil.debug_w("adfurikun", "アプリのパッケージ名: " + packageName);
            LogUtil.debug_w("adfurikun", "申請中のパッケージ名: " + declaredPackageName);

            LogUtil.debug_w("adfurikun", "*******************************************************");
            return false;
        }

        return true;
    }

    protected boolean checkSdkExists(String adnetworkName, String className) {
        // Returns false without a class lookup when VeltaNexUtils.a is true for either name;
        // otherwise the result reflects only whether the class can be loaded by name.
        if (VeltaNexUtils.a(adnetworkName)
                || VeltaNexUtils.a(className)) {
            return false;
        }
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            LogUtil.detail_i("adfurikun", adnetworkName + " : sdk not found.");
            return false;
        }
    }

    protected final AdfurikunViewHolder getViewHolder() {
        return mediator.viewHolder;
    }

    protected final void setViewSize(int w, int h) {
        mediator.setViewHolderSize(w, h);
    }

    abstract void initWorker();

    abstract boolean isEnable();

    abstract String getAdnetworkKey();

    abstract boolean isPrepared();

    public void update(Bundle bundle){
    }

    /**
     * Test entry points that route straight to the preload and play hooks, which do nothing unless
     * overridden.
     */
    public void testLoad(){
        preload();
    }
    protected void preload(){}

    public void testPlay(){
        play();
    }
    protected void play(){}
    protected void destroy(){
        customParams.clear();
    }

    protected void resume(){}

    /**
     * Runs on a fresh thread so the caller never waits on the network. customParams is copied
     * before the thread starts, so later changes are not sent.
     */
    protected final void recordImpression() {
        final Map<String, String> sentParams = new HashMap<>(getCustomParams());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ApiAccessUtil.recImpression(
                        appId, userAdId, deviceId, "", sentParams);
            }
        });
        thread.start();
    }

    /**
     * Same copy-then-send pattern as recordImpression, so params changed after this call are not
     * in the finish report.
     */
    protected final void recordFinished() {
        final Map<String, String> sentParams = new HashMap<>(getCustomParams());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ApiAccessUtil.recFinished(
                        appId, userAdId, deviceId, sentParams);
            }
        });
        thread.start();
    }
    protected void onReset() {
    }

    protected final boolean getPrepared(){
        return prepared;
    }

    protected final void setPrepared(boolean prepared){
        this.prepared = prepared;
    }

    // Keeps only keys and values matching the allowed pattern, cut to the configured limits.
    protected final void setCustomParams(Map<String, String> params){
        // Any call replaces all earlier params, and a null argument leaves the map empty.
        customParams.clear();
        if (params != null) {
            // These defaults apply when the mediator, its GetInfo or its AdInfo is not available
            // yet, for example before setupWorker.
            int keyLengthMax = 50;
            int valueLengthMax = 100;
            int keyNumMax = 50;
            if (null != mediator && null != mediator.getInfo && null != mediator.getInfo.adInfo) {
                AdInfo adInfo = mediator.getInfo.adInfo;
                keyLengthMax = adInfo.getCustomMaxKeyLength();
                valueLengthMax = adInfo.getCustomMaxValueLength();
                keyNumMax = adInfo.getCustomMaxKeyNum();
            }

            boolean valid = true;
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Checked before each entry, so at most keyNumMax entries are kept; map iteration
                // order decides which ones.
                if (customParams.size() >= keyNumMax) {
                    break;
                }

                String key = entry.getKey();
                String value = entry.getValue();
                // Empty or null keys are skipped without marking the input invalid.
                if (key != null && key.length() > 0) {
                    // Key and value may use only letters, digits, underscore and hyphen, and an
                    // empty or null value passes. Example: {"id":"a-1", "x y":"z"} keeps id=a-1
                    // and logs once for "x y".
                    if (Util.matchesPattern(key, "[a-zA-Z0-9_-]*")
                            && (value == null || value.length() <= 0 || Util.matchesPattern(value, "[a-zA-Z0-9_-]*"))) {
                        // Truncation can make two long keys with the same prefix collide; the
                        // later one overwrites the earlier without raising the count.
                        if (key.length() > keyLengthMax) {
                            key = key.substring(0, keyLengthMax);
                        }
                        if (value != null && value.length() > valueLengthMax) {
                            value = value.substring(0, valueLengthMax);
                        }
                        // Null values are stored as empty strings, so this method never puts a
                        // null value in the map.
                        customParams.put(key, value == null ? "" : value);
                    } else {
                        valid = false;
                    }
                }
            }
            // One log line covers any number of rejected entries.
            if (!valid) {
                LogUtil.debug_i("adfurikun", "invalid params [a-zA-Z0-9_-]");
            }
        }
    }

    protected final Map<String, String> getCustomParams(){
        return customParams;
    }
}
