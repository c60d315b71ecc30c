/*
 * Loads ads for a placement key by reading stored records through AdFetcher first, and uses the
 * network only when no stored record is usable. loadContents reads one record in the background.
 * ContentResponseHandler turns each record into a LineAdvertiseContent, collects it in
 * contentsByKey, and then delivers the list, reads another record, or considers a network request.
 * Network requests are throttled per key through lastRequestTimeByKey, lastTtlByKey and
 * retryAfterTime. A reply reaches handleResponse through ResultHandler2, and a successful reply is
 * inserted into storage before loadContents runs again. Ads therefore reach the caller only after
 * being read back from storage, always through deliverResult.
 */
package com.linecorp.advertise.family.delivery.loader;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.linecorp.advertise.family.api.ResultCode;
import com.linecorp.advertise.family.callback.Completion;
import com.linecorp.advertise.family.callback.ResultCallback2;
import com.linecorp.advertise.family.config.LocalStore;
import com.linecorp.advertise.family.delivery.client.model.LineAdvertiseContent;
import com.linecorp.advertise.family.delivery.model.AdMetadata;
import com.linecorp.advertise.family.delivery.model.AdvertiseContent;
import com.linecorp.advertise.family.delivery.model.ConfigTableInfo;
import com.linecorp.advertise.family.delivery.service.AdDeliveryHub;
import com.linecorp.advertise.family.delivery.service.FetchCallbackAdapter;
import com.linecorp.advertise.family.delivery.service.AdFetcher;
import com.linecorp.advertise.family.delivery.service.InsertAdsTask;
import com.linecorp.advertise.family.delivery.service.ClearAdsTask;
import com.linecorp.advertise.family.delivery.storage.entity.AdRecord;
import com.linecorp.advertise.family.fetch.FetchRequest;
import com.linecorp.advertise.family.fetch.FetchResponse;
import com.linecorp.advertise.family.locale.DeviceInfo2;
import com.linecorp.advertise.family.runtime.ThreadPools;
import com.linecorp.multimedia.exocomponents.MMFileCacheInjector;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Advertise loader has loading process, including:
 * request ad from network
 * load it from local db
 *
 */
public class AdvertiseLoader {
    /**
     * True when assertions are disabled for this class, so each "!$assertionsOff && x == null"
     * check throws AssertionError only when assertions are enabled.
     */
    private static final boolean $assertionsOff = !AdvertiseLoader.class.desiredAssertionStatus();
    AdFetcher service;
    AdDeliveryHub requestBuilder;
    MMFileCacheInjector fileCache;
    /**
     * Wall-clock time in milliseconds before which ContentResponseHandler skips the network and
     * reports FAIL_2004; it is set only from a 593 response's retry-after header.
     */
    long retryAfterTime;
    /**
     * Fallback throttle window in seconds for keys with no entry in lastTtlByKey; 60 gives a 60000
     * ms gap between network requests.
     */
    long defaultTtlSeconds = 60;
    public ThreadPools taskRunner;
    /**
     * Per-key throttle window in seconds, taken from ConfigTableInfo.minInterval of the record
     * that ends a collection; negative intervals are not stored.
     */
    HashMap<String, Long> lastTtlByKey = new HashMap<String, Long>();
    /**
     * Per-key time in milliseconds of the last network request; a missing entry is read as 0,
     * which allows a request at once.
     */
    HashMap<String, Long> lastRequestTimeByKey = new HashMap<String, Long>();
    /**
     * Per-key list that each valid record is appended to; ContentResponseHandler expects a list to
     * already exist for the key, and on success this same list object is handed to the caller.
     */
    public HashMap<String, List<LineAdvertiseContent>> contentsByKey = new HashMap<String, List<LineAdvertiseContent>>();

    public AdvertiseLoader(AdFetcher service, AdDeliveryHub requestBuilder, ThreadPools taskRunner, MMFileCacheInjector fileCache) {
        if (!$assertionsOff && service == null) {
            throw new AssertionError();
        }
        this.service = service;
        this.requestBuilder = requestBuilder;
        this.taskRunner = taskRunner;
        this.fileCache = fileCache;
    }

    /**
     * Clears stored ads by hopping to a background thread and then queuing ClearAdsTask on the
     * fetcher's event thread; the in-memory maps here are left as they are.
     */
    public final void refreshAll() {
        taskRunner.runInBackground(new Runnable() {
            public void run() {
                AdFetcher fetcher = service;
                fetcher.taskRunner.runOnEventThread(new ClearAdsTask(fetcher));
            }
        });
    }


    /**
     * Each call reads one record through AdFetcher.fetchAd, and ContentResponseHandler decides
     * what happens next; the handler and the post-insert completion both call back in here to read
     * the next record.
     */
    public final void loadContents(final AdMetadata metadata, final ResultCallback2 callback) {
        if (!$assertionsOff && metadata == null) {
            throw new AssertionError();
        }
        if (!$assertionsOff && callback == null) {
            throw new AssertionError();
        }
        taskRunner.runInBackground(new Runnable() {

            public void run() {
                service.fetchAd(metadata, new AdvertiseLoader.ContentResponseHandler(metadata, callback));
            }
        });
    }

    /**
     * A null reply, as passed while a retry-after window is active, yields FAIL_2004. A response
     * that already carries a resultCode, such as FAIL_1002 or FAIL_2002, keeps that code and only
     * goes through the retry-after check.
     */
    final void handleResponse(final AdMetadata metadata, final ResultCallback2 callback, FetchResponse httpResponse) {
        if(null != httpResponse) {
            /**
             * 1. set result to the basic fields
             */
            if (null == httpResponse.resultCode) {
                if (200 <= httpResponse.statusCode && httpResponse.statusCode < 300) {
                    // A 2xx reply counts as success only when the body holds at least one ad; an
                    // empty ad list becomes FAIL_1004 and is delivered to the caller.
                    if (FetchResponse.countAds(httpResponse.readBody()) > 0) {
                        httpResponse.resultCode = ResultCode.SUCCESS;
                        try {
                            final String body = httpResponse.readBody();
                            final Long requestTime = System.currentTimeMillis();
                            final AdFetcher fetcher = service;
                            // After insertion, loading restarts from storage so the new records
                            // pass the same expiry, precache and priority checks as stored ones.
                            final Completion completion = new Completion() {
                                @Override
                                public final void onComplete() {
                                    loadContents(metadata, callback);
                                }
                            };
                            if (!AdFetcher.$assertionsOff && metadata == null) {
                                throw new AssertionError();
                            }
                            if (!AdFetcher.$assertionsOff && body == null) {
                                throw new AssertionError();
                            }
                            if (!AdFetcher.$assertionsOff && requestTime == null) {
                                throw new AssertionError();
                            }
                            // Insertion runs on the fetcher's event thread and the method returns
                            // without delivering anything itself; delivery comes from the reload
                            // the completion triggers. An exception here is swallowed and nothing
                            // is delivered for this reply.
                            fetcher.taskRunner.runOnEventThread(new InsertAdsTask(fetcher, metadata, body, requestTime, completion));
                        } catch (Exception e) {
                            // ignore
                        }
                        return;
                    } else {
                        httpResponse.resultCode = ResultCode.FAIL_1004;
                    }
                }
            }

            /**
             * 2. parse out the retry-after header in case there is
             */
            if (593 == httpResponse.statusCode && httpResponse.headers != null) {
                // HttpFetcher lowercases header names, so this lowercase key matches whatever case
                // the server used.
                String retryAfter = httpResponse.headers.get("retry-after");
                if (!TextUtils.isEmpty(retryAfter)) {
                    try {
                        // Converts seconds to milliseconds with a one-hour cap: "120" gives 120000
                        // ms, while "7200" gives 7200000, which is capped to 3600000. A
                        // non-numeric value leaves retryAfterTime unchanged.
                        long retryAfterTimeInterval = Math.min(Long.valueOf(retryAfter) * 1000L, 3600000);  // interval no more than one hour, 1000*60*60
                        retryAfterTime = retryAfterTimeInterval + System.currentTimeMillis();
                    } catch (NumberFormatException e) {
                        // ignore
                    }
                }
            }
        }

        // Every path that did not return after queuing InsertAdsTask ends here with a null content
        // list.
        deliverResult(callback, null == httpResponse ? ResultCode.FAIL_2004 : httpResponse.resultCode, null);
    }

    /**
     * Runs the caller's callback as a separate background task rather than inline; every failure
     * code is delivered with a null contents list.
     */
    final void deliverResult(final ResultCallback2 callback, final ResultCode code, final List<LineAdvertiseContent> contents) {
        taskRunner.runInBackground(new Runnable() {
            public void run() {
                callback.onResult(code, contents);
            }
        });
    }


    /********************************************
     * Result handling logic with network request *
     ********************************************/
    class ResultHandler2 implements AdDeliveryHub.ResponseListener {

        final AdMetadata metadata;
        final ResultCallback2 callback;

        public ResultHandler2(AdMetadata metadata, ResultCallback2 callback) {
            this.metadata = metadata;
            this.callback = callback;
        }

        @Override
        public final void onResponse(FetchResponse response) {
            // Receives the reply to the request built in ContentResponseHandler and routes it to
            // handleResponse with the original metadata and callback.
            AdvertiseLoader.this.handleResponse(metadata, callback, response);
        }
    }

    /**
     * Callback from {@link AdFetcher}.
     * Deal with the ad records queried from data base.
     */
    class ContentResponseHandler implements AdFetcher.ResultCallback2 {
        final AdMetadata metadata;
        final ResultCallback2 callback;

        public ContentResponseHandler(AdMetadata metadata, ResultCallback2 callback) {
            this.metadata = metadata;
            this.callback = callback;
        }

        /**
         * Called once per storage read. A non-null record is validated and collected, while a null
         * record means storage has nothing usable, so the network path is considered. Any
         * exception, including a JSON parse error or a missing list in contentsByKey, ends in
         * FAIL_2004.
         */
        @Override
        public final void onResult(AdRecord record) {
            AdvertiseLoader target = AdvertiseLoader.this;
            AdMetadata adMetadata = this.metadata;
            ResultCallback2 callBack = this.callback;
            try {
                if(null != record) {
                    // create content object for presentation
                    JSONObject adjson = new JSONObject(record.adJson);
                    AdvertiseContent content = new AdvertiseContent(adjson, record.requestId, record.serverCreatedTime, record.createdTimeMillis);
                    ConfigTableInfo configInfo = new ConfigTableInfo(new JSONObject(record.config));
                    LineAdvertiseContent lineContent = new LineAdvertiseContent(content, configInfo, adMetadata.key);
                    int adTotal = record.adTotal;
                    int adOrder = record.adOrder;
                    // check the client publish time against expiry time
                    Long currentTime = Long.valueOf(System.currentTimeMillis());
                    Long ret = lineContent.advertiseContent.serverCreatedTime;
                    Long expirtTime = lineContent.advertiseContent.expireTime;
                    // With serverCreatedTime 1000000 ms, expireTime 60 s and now 1070000 ms, the
                    // age of 70000 ms exceeds 60000, so this record is dropped and the next one is
                    // read.
                    if(currentTime.longValue() - ret.longValue() > expirtTime.longValue() * 1000L) {
                        target.loadContents(adMetadata, callBack);
                        return;
                    }

                    // put cache
                    if(Boolean.TRUE == adMetadata.flag) {
                        String videoUrl = lineContent.advertiseContent.video.vastAd.getMediaUrl();
                        if(org.apache.commons.lang3.StringUtils.isNotEmpty(videoUrl)) {
                            target.fileCache.precache(Uri.parse(videoUrl), videoUrl);
                        }
                    }
                    // put valid record into the memory cache
                    target.contentsByKey.get(adMetadata.key).add(lineContent);
                    // return data if meet the priority and ad order
                    if(adMetadata.priority <= target.contentsByKey.get(adMetadata.key).size() || adTotal == adOrder) {
                        // The min interval of the record that ends collection becomes this key's
                        // throttle window for later network requests.
                        if(configInfo.minInterval >= 0L) {
                            target.lastTtlByKey.put(adMetadata.key, Long.valueOf(configInfo.minInterval));
                        }

                        // Reached when the batch ran out before priority was met, e.g. priority 3
                        // with record 2 of 2 leaves two items, which gives FAIL_2004.
                        if(adMetadata.priority > target.contentsByKey.get(adMetadata.key).size()) {
                            target.deliverResult(callBack, ResultCode.FAIL_2004, null);
                            return;
                        }

                        target.deliverResult(callBack, ResultCode.SUCCESS, target.contentsByKey.get(adMetadata.key));
                        return;
                    }

                    target.loadContents(adMetadata, callBack);
                    return;
                }

                // While a retry-after window is active, no request is sent and the null response
                // maps to FAIL_2004.
                if(System.currentTimeMillis() < target.retryAfterTime) {
                    target.handleResponse(adMetadata, callBack, null);
                    return;
                }

                String key = adMetadata.key;
                long lastRequestTime = target.lastRequestTimeByKey.get(key)==null ?0:target.lastRequestTimeByKey.get(key).longValue();
                boolean shouldRequest = false;
                if (lastRequestTime != 0L) {
                    long cacheTimeInMillis = 0;
                    if (target.lastTtlByKey.get(key)==null) {
                        cacheTimeInMillis = target.defaultTtlSeconds * 1000L;
                    } else {
                        cacheTimeInMillis = target.lastTtlByKey.get(key).longValue() * 1000L;
                    }
                    // Example: a last request at 1000000 ms with no stored TTL gives a 60000 ms
                    // window, so a new request goes out only once now exceeds 1060000.
                    shouldRequest = System.currentTimeMillis() > lastRequestTime + cacheTimeInMillis;
                } else {
                    shouldRequest = true;
                }

                if (shouldRequest) {
                    // The time is recorded before sending, so the window starts even if the
                    // request later fails.
                    target.lastRequestTimeByKey.put(key, Long.valueOf(System.currentTimeMillis()));
                    // call the network api
                    AdDeliveryHub hub = target.requestBuilder;
                    AdDeliveryHub.ResponseListener listener = target.new ResultHandler2(adMetadata, callBack);
                    if (!AdDeliveryHub.$assertionsOff && adMetadata == null) {
                        throw new AssertionError();
                    }
                    String baseUrl = hub.localStore.serverConfig.url;
                    // Formatting with "v1" gives "/api/v1/ads", which is appended to the
                    // configured base URL.
                    String path = String.format("/api/%s/ads", "v1");
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    headers.put("Accept", "application/json");
                    headers.put("Accept-Encoding", "gzip,deflate");
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("inv", adMetadata.key);
                    params.put("sdk", LocalStore.getProductCode());
                    params.put("sdkv", LocalStore.getVersion());
                    params.put("app", hub.localStore.context.getPackageName());
                    if (org.apache.commons.lang3.StringUtils.isNotEmpty(hub.errorReporter.appVersion)) {
                        params.put("appv", hub.errorReporter.appVersion);
                    }
                    if (org.apache.commons.lang3.StringUtils.isNotEmpty(hub.errorReporter.userCountry)) {
                        params.put("uco", hub.errorReporter.userCountry);
                    }
                    if (org.apache.commons.lang3.StringUtils.isNotEmpty(hub.workQueue.getNetworkCountry())) {
                        params.put("nco", hub.workQueue.getNetworkCountry());
                    }
                    params.put("dco", hub.workQueue.context.getResources().getConfiguration().locale.getCountry());
                    Locale locale = hub.workQueue.context.getResources().getConfiguration().locale;
                    String language = locale.getLanguage();
                    String country = locale.getCountry();
                    String lang;
                    // zh with CN becomes "zh-Hans" and zh with TW becomes "zh-Hant"; other Chinese
                    // regions go through languageTag with "zh". The legacy Java language code "in"
                    // is sent as "id".
                    if (Locale.CHINESE.getLanguage().equals(language)) {
                        if (Locale.SIMPLIFIED_CHINESE.getCountry().equals(country)) {
                            lang = "zh-Hans";
                        } else if (Locale.TRADITIONAL_CHINESE.getCountry().equals(country)) {
                            lang = "zh-Hant";
                        } else {
                            lang = DeviceInfo2.languageTag("zh", country);
                        }
                    } else if ("in".equals(language)) {
                        lang = DeviceInfo2.languageTag("id", country);
                    } else {
                        lang = DeviceInfo2.languageTag(language, country);
                    }
                    params.put("lang", lang);
                    params.put("lmt", hub.workQueue.getLimitAdTracking());
                    params.put("os", LocalStore.getPlatform());
                    params.put("osv", DeviceInfo2.osVersion());
                    params.put("mak", Build.BRAND);
                    params.put("mdl", Build.MODEL);
                    params.put("scrw", String.valueOf(hub.workQueue.context.getResources().getDisplayMetrics().widthPixels));
                    params.put("scrh", String.valueOf(hub.workQueue.context.getResources().getDisplayMetrics().heightPixels));
                    params.put("pxr", String.valueOf(hub.workQueue.context.getResources().getDisplayMetrics().densityDpi));
                    params.put("isp", hub.workQueue.telephonyManager.getNetworkOperatorName());
                    params.put("nct", String.valueOf(hub.workQueue.getNetworkType()));
                    params.put("ifa", hub.workQueue.getAdvertisingId());
                    String memberId = hub.errorReporter.memberId;
                    if (org.apache.commons.lang3.StringUtils.isNotEmpty(memberId)) {
                        params.put("mid", memberId);
                    }
                    if (org.apache.commons.lang3.StringUtils.isNotEmpty(adMetadata.label)) {
                        params.put("ctid", adMetadata.label);
                        params.put("rsid", adMetadata.label);
                    }
                    String contentKeyword = hub.errorReporter.contentKeyword;
                    if (org.apache.commons.lang3.StringUtils.isNotEmpty(contentKeyword)) {
                        params.put("ctwd", contentKeyword);
                    }
                    String contentLanguage = hub.errorReporter.contentLanguage;
                    if (org.apache.commons.lang3.StringUtils.isNotEmpty(contentLanguage)) {
                        params.put("ctlang", contentLanguage);
                    }
                    // When enabled, "test" is "1" and "max" carries rank only if rank is positive;
                    // otherwise "test" is "0".
                    if (adMetadata.enabled) {
                        params.put("test", "1");
                        if (adMetadata.rank > 0) {
                            params.put("max", String.valueOf(adMetadata.rank));
                        }
                    } else {
                        params.put("test", "0");
                    }
                    FetchRequest request = new FetchRequest(baseUrl, path, headers, params);
                    // no network connection: fail without sending
                    if (hub.workQueue.getNetworkType() != 0) {
                        hub.httpClient.fetch(request, new FetchCallbackAdapter(hub, listener));
                        return;
                    }
                    // The offline reply goes through the same listener, so handleResponse receives
                    // a FetchResponse already marked FAIL_2002 and delivers that code.
                    listener.onResponse(new FetchResponse(request, ResultCode.FAIL_2002));
                    return;
                }

                // Reached while the throttle window is still open: nothing is sent and the caller
                // gets FAIL_2004.
                target.deliverResult(callBack, ResultCode.FAIL_2004, null);
            } catch (Exception e) {
                target.deliverResult(callBack, ResultCode.FAIL_2004, null);
            }
        }
    }
}
