/*
 * Base for movie ad mediators: it owns a Handler on its own HandlerThread, a list of workers, a
 * queue of workers whose emptiness counts as no fill, and a GetInfo that supplies AdInfo settings.
 * initialize must run first, since it creates the handler, collections and GetInfo the other
 * methods use. A lifecycle state gates the periodic work: the GetInfo listener and the settings
 * tasks feed onAdInfoUpdated, whose load mode can halt or restart them, while a no-fill task
 * re-submits itself through HandlerUtils.a and reports fill and no-fill. Tracker events for
 * lookup, ready and errors go out from here, and destroy tears everything down and quits the
 * thread.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.os.Handler;
import android.os.HandlerThread;

import com.glossomadslib.device.VeltaNexDevice;
import com.glossomadslib.util.VeltaNexUtils;
import com.glossomadslib.util.HandlerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

abstract class MovieMediatorCommon {
    enum LifeCycleState {INIT, START, RESUME, PAUSE, STOP, DESTROY}

    /**
     * Seconds of empty queue before a no-fill event; replaced on each run of the no-fill task by
     * the AD_NOFILL event interval.
     */
    private int nofillInterval = 300;

    protected int priority;
    protected LinkedList<AdnetworkWorkerCommon> queue;
    private boolean testMode;

    protected String sessionId;
    protected Handler handler;
    protected String appId;
    protected int mediaType;
    protected String deviceId;
    protected Map<String, AdNetworkReadyInfo> adReadyInfos;

    protected GetInfo getInfo;
    protected ArrayList<AdnetworkWorkerCommon> workers;
    private LifeCycleState lifeCycleState;
    /**
     * loadScheduled stops resume from submitting the no-fill task twice; nofillSent stops repeated
     * fill events while the queue stays non-empty.
     */
    private boolean loadScheduled = false;
    private boolean nofillSent = false;

    protected AdfurikunViewHolder viewHolder;

    protected boolean infoFailed = false;
    protected boolean needsAppInit = true;
    protected boolean readyEnabled = true;
    protected boolean autoRetry = true;
    protected boolean needsRetry = false;

    /**
     * -1 until AdInfo supplies a load mode; 1 lets resume start the no-fill task, and 2 halts the
     * settings tasks and the no-fill check.
     */
    protected int loadMode = -1;

    private int noFillCount;
    protected int getInfoRetryCount = 0;
    protected int retryLimit = 3;
    protected Runnable nofillTask = null;
    protected GetInfo.GetInfoListener getInfoListener = new GetInfo.GetInfoListener() {

        @Override
        public void updateSuccess(AdInfo adInfo) {

            // A successful fetch resets the retry backoff and counts as a server result, which
            // triggers the one-time app init event.
            getInfoRetryCount = 0;
            if (adInfo != null) {
                onAdInfoUpdated(adInfo, true, false);
            }
        }

        @Override
        public void updateFail(int errorCode, String message, Exception e) {
            LogUtil.detail_i("adfurikun", "配信情報がありません。" + message);
            // While stopped, the failure is not recorded and no retry is arranged, so infoFailed
            // does not block the settings tasks later.
            if (isStopped()) {
                infoFailed = false;
            } else {
                // Yields the cached AdInfo after several failures, or null after handing
                // getInfoRetryTask to HandlerUtils.a; with null, infoFailed blocks the settings
                // tasks until onAdInfoUpdated clears it.
                AdInfo adInfo = getAdInfoWithRetry();
                if (adInfo != null) {
                    onAdInfoUpdated(adInfo, false, false);
                } else {
                    infoFailed = true;
                }
            }
        }

    };
    private Runnable getInfoRetryTask = new Runnable() {

        @Override
        public void run() {
            if (isStopped()) {
                LogUtil.detail("adfurikun", "アプリ停止中: GetInfoRetryTaskを終了");
            } else {
                if (getInfo != null) {
                    getInfo.forceUpdate();
                }
            }
        }
    };
    protected Runnable serverSettingsTask = new Runnable() {

        @Override
        public void run() {
            if (!infoFailed && !isStopped()) {
                // Applied even if adInfo is null, in which case onAdInfoUpdated keeps the current
                // loadMode; fromServer is false, so no app init is sent from here.
                AdInfo adInfo = getInfo.getAdInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS);
                onAdInfoUpdated(adInfo, false, false);
            }

            // The follow-up always asks for SERVER_SETTINGS with 10000L, and scheduleGetInfoUpdate
            // drops it when loadMode is 2, GetInfo is canceled or the mediator is destroyed, which
            // is how this cycle ends.
            HandlerUtils.a(handler, new Runnable() {
                @Override
                public void run() {
                    scheduleGetInfoUpdate(GetInfo.CacheExpirationSettings.SERVER_SETTINGS);
                }
            }, 10000L);
        }
    };

    protected Runnable sdkSettingsTask = new Runnable() {

        @Override
        public void run() {
            if (!infoFailed && !isStopped()) {
                AdInfo adInfo = getInfo.getAdInfo(GetInfo.CacheExpirationSettings.SDK_SETTINGS);
                // Only a non-null result is applied, and it counts as a server result; the
                // follow-up below still switches the cycle to the server settings task.
                if (adInfo != null) {
                    onAdInfoUpdated(adInfo, true, false);
                }
            }

            HandlerUtils.a(handler, new Runnable() {
                @Override
                public void run() {
                    scheduleGetInfoUpdate(GetInfo.CacheExpirationSettings.SERVER_SETTINGS);
                }
            }, 10000L);
        }
    };

    protected final void initialize(String appId, int mediaType) {
        // Derived by VeltaNexUtils.k from the current millisecond time concatenated with appId.
        sessionId = VeltaNexUtils.k(System.currentTimeMillis() + appId);
        this.appId = appId;
        this.mediaType = mediaType;
        deviceId = VeltaNexDevice.a();
        getInfo = new GetInfo(this.appId, deviceId, mediaType);

        String threadName;
        // Media type 15 changes only the thread name.
        if (15 == mediaType) {
            threadName = "adfurikun_native_ad_movie";
        } else {
            threadName = "adfurikun_movie_reward";
        }
        // Every task in this class is handed to this handler, so they share one thread; destroy
        // quits its looper.
        HandlerThread handlerThread = new HandlerThread(threadName);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        workers = new ArrayList<>();
        queue = new LinkedList<>();
        adReadyInfos = new HashMap<>();
        lifeCycleState = LifeCycleState.INIT;
    }


    protected final void sendNetworkError() {
        AdfurikunEventTracker.INSTANCE.sendVideoError(this, null, new EventErrorInfo("network_error"));
    }

    protected final void sendQueueEmpty() {
        AdfurikunEventTracker.INSTANCE.sendVideoError(this, null, new EventErrorInfo("queue_empty"));
    }

    protected final void sendExpired(String adnetworkKey) {
        AdfurikunEventTracker.INSTANCE.sendVideoError(this, adnetworkKey, new EventErrorInfo("expired"));
    }

    protected final void sendPlayError(String adnetworkKey, int adnetworkErrorCode, String adnetworkErrorMessage) {
        EventErrorInfo errorInfo = new EventErrorInfo("play_error", adnetworkErrorCode, adnetworkErrorMessage);
        AdfurikunEventTracker.INSTANCE.sendVideoError(this, adnetworkKey, errorInfo);
    }

    protected final void scheduleNoFillCheck() {
        // Does nothing while a no-fill task exists, so repeated calls neither reset the count nor
        // submit a second copy.
        if (nofillTask == null) {
            this.noFillCount = 0;
            loadScheduled = true;
            HandlerUtils.a(handler, createNoFillTask());
        }
    }

    protected final void cancelNoFillCheck() {
        if (nofillTask != null) {
            this.noFillCount = 0;
            loadScheduled = false;
            HandlerUtils.b(handler, nofillTask);
            // Clearing the reference lets the next scheduleNoFillCheck or resume build a fresh
            // runnable.
            nofillTask = null;
        }
    }

    protected final void sendLookupIfMissing(AdnetworkWorkerCommon worker, List<AdnetworkWorkerCommon> workers) {
        if (worker == null || workers == null) {
            return;
        }
        String adnetworkKey = worker.getAdnetworkKey();
        // An unforced lookup is sent only for a worker absent from the given list.
        if (!workers.contains(worker)) {
            sendAdLookup(adnetworkKey, false);
        }
    }

    protected final void sendAdLookup(String adnetworkKey, boolean force) {
        // The first lookup for a key records its start time and sends the event; later unforced
        // lookups only raise its retry count until sendAdReady removes the entry. Example: three
        // calls for key A send one event and raise A's count twice. force always resends and
        // restarts the timing.
        if (!hasReadyInfo(adnetworkKey) || force) {
            if (adReadyInfos != null) {
                adReadyInfos.put(adnetworkKey, new AdNetworkReadyInfo(adnetworkKey, System.currentTimeMillis()));
            }
            AdfurikunEventTracker.INSTANCE.sendAdLookup(this, adnetworkKey);
        } else {
            if (adReadyInfos != null) {
                AdNetworkReadyInfo info = adReadyInfos.get(adnetworkKey);
                if (info != null) {
                    info.setRetryCount(info.getRetryCount() + 1);
                }
            }
        }
    }

    protected final void sendAdReady(String adnetworkKey) {
        // Ready is reported only for keys with a pending lookup, then the entry is removed so the
        // next lookup starts a new measurement.
        if (hasReadyInfo(adnetworkKey)) {
            AdNetworkReadyInfo info = adReadyInfos.get(adnetworkKey);
            if (info != null) {
                info.setReadyTime(System.currentTimeMillis());
                AdfurikunEventTracker.INSTANCE.sendAdReady(this, adnetworkKey, info.getRetryCount(), info.getTryTime());
                adReadyInfos.remove(adnetworkKey);
            }
        }
    }

    protected final boolean hasReadyInfo(String adnetworkKey){
        return adReadyInfos != null && adReadyInfos.containsKey(adnetworkKey);
    }

    protected final void clearReadyInfos(){
        if(adReadyInfos != null){
            adReadyInfos.clear();
        }
    }

    protected boolean start() {
        // Returns false when already started or resumed so subclasses can skip duplicate work;
        // otherwise the shared listener is attached to GetInfo.
        if (lifeCycleState == LifeCycleState.START || lifeCycleState == LifeCycleState.RESUME) {
            return false;
        }
        lifeCycleState = LifeCycleState.START;
        getInfo.setGetInfoListener(getInfoListener);
        return true;
    }

    protected boolean resume() {
        if (lifeCycleState == LifeCycleState.RESUME) {
            return false;
        }
        lifeCycleState = LifeCycleState.RESUME;
        // Unlike scheduleNoFillCheck, this keeps noFillCount, so counting continues across a pause
        // and resume.
        if (1 == loadMode) {
            if (!loadScheduled) {
                loadScheduled = true;
                HandlerUtils.a(handler, createNoFillTask());
            }
        }
        return true;
    }

    protected boolean pause() {
        if (lifeCycleState == LifeCycleState.PAUSE || lifeCycleState == LifeCycleState.STOP) {
            return false;
        }
        lifeCycleState = LifeCycleState.PAUSE;
        // The task is removed but nofillTask is kept, so resume gets the same runnable back and
        // scheduleNoFillCheck stays a no-op until cancelNoFillCheck.
        if (nofillTask != null) {
            loadScheduled = false;
            HandlerUtils.b(handler, nofillTask);
        }
        return true;
    }

    protected boolean stop() {
        if (lifeCycleState == LifeCycleState.STOP) {
            return false;
        }
        // Only the state changes; isStopped then makes the retry and settings tasks skip their
        // work.
        lifeCycleState = LifeCycleState.STOP;
        return true;
    }

    protected final boolean isStopped() {
        return lifeCycleState == LifeCycleState.STOP || lifeCycleState == LifeCycleState.DESTROY;
    }

    protected final void setViewHolderSize(int width, int height) {
        if (viewHolder == null) {
            viewHolder = new AdfurikunViewHolder(width, height);
        } else {
            viewHolder.setWidth(width);
            viewHolder.setHeight(height);
        }
    }

    protected final void setViewHolder(AdfurikunViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    protected final void setGetInfoListener(GetInfo.GetInfoListener listener) {
        if (getInfo != null) {
            getInfo.setGetInfoListener(listener);
        }
    }

    protected final AdInfo fetchAdInfo(GetInfo.GetInfoListener listener) {
        if (getInfo != null) {
            getInfo.setGetInfoListener(listener);
            return getInfo.getAdInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS);
        } else {
            return null;
        }
    }

    protected final LinkedList<AdnetworkWorkerCommon> getQueue() {
        return queue;
    }

    protected void destroy() {
        // State is set first so scheduleGetInfoUpdate refuses new settings tasks; adReadyInfos
        // becomes null, which the lookup and ready methods check for. The looper is quit last,
        // after the tasks are removed and each worker is destroyed.
        lifeCycleState = LifeCycleState.DESTROY;
        HandlerUtils.b(handler, serverSettingsTask);
        HandlerUtils.b(handler, sdkSettingsTask);
        if (getInfo != null) {
            getInfo.destroy();
        }

        if (adReadyInfos != null) {
            adReadyInfos.clear();
            adReadyInfos = null;
        }

        HandlerUtils.b(handler, getInfoRetryTask);
        if (nofillTask != null) {
            HandlerUtils.b(handler, nofillTask);
            nofillTask = null;
        }

        for (int i = 0; i < workers.size(); i++) {
            AdnetworkWorkerCommon worker = workers.get(i);
            if (worker != null) {
                worker.destroy();
            }
        }
        queue.clear();
        workers.clear();
        handler.getLooper().quit();
    }

    public boolean isTestMode() {
        // Follows the worker at the head of the queue; with an empty queue the last value seen is
        // returned, false at first.
        if(!queue.isEmpty()){
            testMode = queue.peek().testMode;
        }
        return testMode;
    }

    // Repeating check every 3 seconds that reports fill / no-fill events.
    private Runnable createNoFillTask() {
        // While nofillTask is set, every call returns the same runnable, so the run body hands
        // itself back to HandlerUtils.a with 3000L.
        if (nofillTask == null) {
            nofillTask = new Runnable() {

                @Override
                public void run() {
                    // Without AdInfo or an AD_NOFILL event nothing is counted, but the task is
                    // still re-submitted below.
                    if (null != getInfo.adInfo) {
                        AdInfoEvent nofill = getInfo.adInfo.adInfoEventMap.get(AdInfoEvent.EventType.AD_NOFILL.getKey());
                        if (null != nofill) {
                            nofillInterval = nofill.getInterval();
                            if (!workers.isEmpty() && workers.size() > 0) {
                                if (queue.isEmpty() || queue.size() == 0) {
                                    // Each run with workers but an empty queue adds 3 seconds.
                                    // Example: interval 300 needs 100 such runs; the event then
                                    // carries a try time 300 seconds in the past and the count
                                    // restarts.
                                    noFillCount += 3;
                                    if (nofillInterval <= noFillCount) {
                                        long tryTime = System.currentTimeMillis() / 1000 - noFillCount;
                                        noFillCount = 0;
                                        AdfurikunEventTracker.INSTANCE.sendAdNoFill(MovieMediatorCommon.this, tryTime);
                                    }
                                    // Reset so the next non-empty queue reports fill again.
                                    nofillSent = false;
                                } else {
                                    if (!queue.isEmpty() && queue.size() > 0) {
                                        // Fill is reported once per change from empty to
                                        // non-empty, and it also clears the no-fill count.
                                        if (!nofillSent) {
                                            noFillCount = 0;
                                            nofillSent = true;
                                            AdfurikunEventTracker.INSTANCE.sendAdFill(MovieMediatorCommon.this);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    HandlerUtils.a(handler, createNoFillTask(), 3000L);
                }
            };
        }
        return nofillTask;
    }

    protected final AdInfo getAdInfoWithRetry() {
        AdInfo adInfo = null;
        if (getInfo != null) {
            adInfo = getInfo.getCachedAdInfo();
        }
        // Cached info is used only on the fourth failure in a row. Delays by count: 1 gives 0, 2
        // gives 30000, 3 gives 120000, 4 gives 270000 when there is no cache, 5 gives 480000, and
        // 6 wraps to 0; updateSuccess resets the count.
        if (getInfoRetryCount > 2 && adInfo != null) {
            getInfoRetryCount = 0;
            return adInfo;
        }
        getInfoRetryCount++;
        int index = (getInfoRetryCount - 1) % 5;
        long delay = (index * index) * 30000L;
        HandlerUtils.a(handler, getInfoRetryTask, delay);
        return null;
    }

    protected final void scheduleGetInfoUpdate(GetInfo.CacheExpirationSettings cacheExpirationSettings) {
        // Nothing is submitted in load mode 2 or after GetInfo is canceled; any setting other than
        // SERVER_SETTINGS selects the sdk settings task.
        if ((getInfo != null && getInfo.isGetInfoCanceled()) || 2 == loadMode) {
            return;
        }
        if (lifeCycleState != LifeCycleState.DESTROY) {
            if (cacheExpirationSettings == GetInfo.CacheExpirationSettings.SERVER_SETTINGS) {
                HandlerUtils.a(handler, serverSettingsTask);
            } else {
                HandlerUtils.a(handler, sdkSettingsTask);
            }
        }
    }

    protected void onAdInfoUpdated(AdInfo info, boolean fromServer, boolean force) {
        // needsAppInit is cleared only here, so app init goes out once, on the first
        // server-sourced update.
        if (fromServer && needsAppInit) {
            AdfurikunEventTracker.INSTANCE.sendAppInit(MovieMediatorCommon.this);
            needsAppInit = false;
        }

        int prevLoadMode = loadMode;
        // A null info keeps the previous load mode, so mode 2 stays in force until new info
        // changes it.
        if (info != null) {
            loadMode = info.getLoadMode();
        }
        // Mode 2 halts the no-fill check and both settings tasks; moving from 2 straight to 1
        // restarts the settings cycle, and other changes leave it as it is.
        if (2 == loadMode) {
            cancelNoFillCheck();
            HandlerUtils.b(handler, serverSettingsTask);
            HandlerUtils.b(handler, sdkSettingsTask);
        } else if (2 == prevLoadMode
                && 1 == loadMode) {
            scheduleGetInfoUpdate(GetInfo.CacheExpirationSettings.SERVER_SETTINGS);
        }

        // Clears the block set by updateFail. needsAppInit stays cleared, so app init is sent
        // only once.
        infoFailed = false;
    }
}
