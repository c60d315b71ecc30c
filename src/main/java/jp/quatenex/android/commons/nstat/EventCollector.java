/*
 * Collects statistics events in a process-wide singleton and, when sending is enabled, queues them
 * for a background worker that sends each one as an HTTP GET. Every static entry point goes
 * through getInstance(), which refreshes a shared timestamp. After each cycle the worker checks
 * that timestamp, and after 30 minutes without a call, or when sending is disabled, it drops the
 * singleton and ends; the next call then builds a fresh instance and worker. appStart() stores the
 * application context used for the cookie header, records install or update events and triggers
 * the separate launch request.
 */
package jp.quatenex.android.commons.nstat;

import android.content.Context;

import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.PrivateConst;
import jp.quatenex.android.commons.annotation.ThreadSafe;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.Phase;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.android.commons.net.HeaderList;
import jp.quatenex.android.commons.net.NameValuePairList;
import jp.quatenex.android.commons.net.SimpleHttpClient;

import org.apache.http.Header;

@ThreadSafe
public final class EventCollector {
    
    private static final LogObject log = PrivateConst.COMMONS_CORE_LOG_OBJECT;
    
    private static final NStatLogObject nStatLog = new NStatLogObject();
    
    private static final Object lock = new Object();
    
    /** singleton */
    private static EventCollector singleton;
    
    /**
     * Inactivity limit in milliseconds, compared against timestamp in checkActive(); 1800000 ms is
     * 30 minutes.
     */
    private static final long TIMEOUT = 1800000l; // 30m
    
    /**
     * Time in milliseconds of the latest getInstance() call; it is read and written only under
     * lock.
     */
    private static long timestamp;
    
    /**
     * Queues an "initialize" or "update" event when NstatDB reports a first run or a changed
     * version, always queues a "launch" event, and hands that launch event to LCSSender for its
     * own request. Any null argument turns the call into a logged warning and nothing else.
     */
    public static void appStart(Context context, Session session, EventFactory eventFactory) {
        if (context == null || session == null || eventFactory == null) {
            log.warn("EventCollector.appStart() : context or session or eventFactory are null.");
            return;
        }
        
        if (AppConfig.isDebug()) {
            nStatLog.verbose("EventCollector.appStart() : nstatSendable = " 
                    + AppConfig.isNstatSendable() + ", nstatPhase = " + AppConfig.getNstatPhase());
        }
        
        Context applicationContext = context.getApplicationContext();
        // Kept on the instance for Worker.headers(), which reads the stored cookie value through
        // it; this is the only place it is set.
        getInstance().appContext = applicationContext;
        
        NstatDB.AppStatus appStatus = NstatDB.getAppStatus(applicationContext, session);
        switch (appStatus) {
        case INITIALIZED:
            getInstance().put(session, eventFactory.newEvent("bas", "initialize"));
            break;
        case UPDATED:
            getInstance().put(session, eventFactory.newEvent("bas", "update"));
            break;
        case NORMAL:
        default:
            break;
        }

        Event launch = eventFactory.newEvent("bas", "launch");
        getInstance().put(session, launch);
        
        // Sent on its own thread whatever AppConfig.isNstatSendable() returns, using the caller's
        // context.
        LCSSender.sendLCS(context, session, launch);
    }
    
    public static void click(Session session, Event click) {
        getInstance().put(session, click);
    }
    
    public static Queue<Event> getHistory() {
        EventCollector instance = getInstance();
        synchronized (instance.historyLock){
            // A copy taken under historyLock, so callers can iterate it while new events are
            // recorded; it holds at most the ten most recent events.
            return (Queue<Event>) instance.history.clone();
        }
    }
    
    @Deprecated
    public static void initialize(Session session, InitializeEvent initialize) {
        getInstance().put(session, initialize);
    }
    
    @Deprecated
    public static void launch(Session session, LaunchEvent launch) {
        getInstance().put(session, launch);
    }
    
    /**
     * Sends on the caller's thread, waiting on workerLock if the worker is mid-send; does nothing
     * when no worker was created.
     */
    public static void sendEvents() {
        Worker worker = getInstance().worker;
        if (worker != null) {
            worker.send();
        }
    }
    
    /** singleton - thread safe */
    private static EventCollector getInstance() {
        synchronized (lock) {
            // Every access counts as activity and pushes back the shutdown in checkActive().
            timestamp = System.currentTimeMillis();
            
            if (singleton == null) {
                singleton = new EventCollector();
            }
            return singleton;
        }
    }
    
    /** thread safe; drops the singleton once inactive */
    private static boolean checkActive() {
        synchronized (lock) {
            // Example: with sending enabled and the last access 29 minutes ago, this is true. At
            // 30 minutes or more it is false and the singleton is cleared, so the running worker's
            // loop ends and the next getInstance() creates a new instance with a new worker.
            final boolean active = AppConfig.isNstatSendable() && System.currentTimeMillis() - timestamp < TIMEOUT;
            if (!active) {
                singleton = null;
            }
            return active;
        }
    }
    
    private EventCollector() {
        // Whether a worker exists is fixed here; a later change to AppConfig.isNstatSendable()
        // affects queuing in put() and the worker loop, but starts no worker for this instance.
        if (AppConfig.isNstatSendable()) {
            worker = new Worker();
            worker.start();
        } else {
            worker = null;
        }
    }
    
    private final ConcurrentLinkedQueue<Item> itemQueue = new ConcurrentLinkedQueue<Item>();
    
    private final Worker worker;
    
    private void put(Session session, Event event) {
        if (session == null || event == null) {
            log.warn("EventCollector.put() : session or event are null.");
            return;
        }
        
        // Items are queued only while sending is enabled, but every event is still recorded in the
        // history below.
        if (AppConfig.isNstatSendable()) {
            itemQueue.add(new Item(session, event));
        }
        
        record(event);
        
        if (AppConfig.isDebug()) {
            log.verbose("# EventCollector.put()\n "+ session +"\n "+ event);
            nStatLog.nstatRegistered(event);
        }
    }
    
    class Worker extends Thread {
        private final String host;
        
        private final String url;
        
        private final int sleepInterval;
        
        private List<Header> headers;
        
        private final Object workerLock = new Object();
        
        /**
         * The release phase uses the production host and a 10-second interval; any other phase
         * uses the alpha host and polls every second.
         */
        private Worker() {
            if (AppConfig.getNstatPhase() == Phase.RELEASE) {
                this.host = "cc.stats.example";
                this.sleepInterval = 10000; // 10s
            } else {
                this.host = "alpha-cc.stats.example";
                this.sleepInterval = 1000; // 1s
            }
            this.url = "http://" + host + "/cc";
        
            if (AppConfig.isDebug()) {
                nStatLog.verbose("EventCollector.Worker : url = " + url);
            }
        }

        public void run() {
            // Runs until checkActive() reports inactivity. Each pass sleeps first, so a new item
            // waits up to one interval before its first attempt; an interrupted sleep is ignored
            // and sending goes ahead.
            while (checkActive()) {
                try {
                    sleep(sleepInterval);
                } catch (Exception e) {
                }
                send();
            }
        }
        
        /** synchronized - thread safe */
        private void send() {
            synchronized (workerLock) {
                if (itemQueue.isEmpty()) {
                    return;
                }
                
                SimpleHttpClient client = null;

                // i advances only on failures that keep the item queued
                int i = 0;
                // i counts the items moved to the tail in this pass, so the loop stops once only
                // items already retried in this pass remain. Example with items A, B and C where A
                // fails once: A goes to the tail and i becomes 1; B and C succeed, shrinking the
                // size to 1; 1 < 1 is false, so A waits for the next pass.
                while (i < itemQueue.size()) {
                    final Item item = itemQueue.peek();
                    
                    if (client == null) {
                        client = new SimpleHttpClient("", false, false);
                    }
                    
                    try {
                        if (AppConfig.isDebug()) {
                            log.verbose("# Worker.send() :\n " + item);
                        }
                        
                        client.getAndConsume(url, headers(item), params(item));
                        
                        // Removed only after the request returns without an exception, so a
                        // failing item stays at the head until the catch block handles it.
                        itemQueue.poll();
                        
                        if (AppConfig.isDebug()) {
                            nStatLog.nstatSended(item.event);
                            log.verbose("# Worker.send() sended :\n " + item);
                        }
                    } catch (Exception e) {
                        if (AppConfig.isDebug()) {
                            log.info("failed to send nStat event : " + e);
                        } else {
                            log.warn("failed to send nStat event.", e);
                        }
                        
                        // discard the client after a timeout
                        if (e instanceof SocketTimeoutException) {
                            client.close();
                            client = null;
                        }
                        
                        // 발송 에러가 3번 이상 발생한 데이터는 큐에서 삭제
                        item.errorCount++;
                        // On the third failure the item is removed without advancing i, since the
                        // queue shrank and the next head is a new item.
                        if (3 <= item.errorCount) {
                            itemQueue.poll();
                            continue;
                        }
                        // Moves the failed item to the tail so the next item gets its own attempt.
                        itemQueue.poll();
                        itemQueue.add(item);
                        i++;
                    }
                }
                if (client != null) {
                    client.close();
                }
            }
        }
        
        /**
         * Built from the first item sent and cached for the life of the worker, so later items
         * reuse that item's session values. The Cookie header is added only if the application
         * context is set and a non-empty NNB is stored at the time of that first build.
         */
        private List<Header> headers(Item item) {
            if (headers != null) {
                return headers;
            }
            
            Session session = item.session;
            
            HeaderList headers = new HeaderList(4);
            headers.add("Referer", "client://" + session.appId);
            headers.add("User-Agent", session.appId + "/" + session.appVer);
            headers.add("Host", host);
            if (appContext != null) {
                String NNB = ValueStore.getNNB(appContext);
                if (StringUtils.isNotEmpty(NNB)) {
                    headers.add("Cookie", "NNB=" + NNB + ";");
                }
            }
            
            this.headers = headers;
            return headers;
        }
        
        private NameValuePairList params(Item item) {
            Event event = item.event;
            
            NameValuePairList params = new NameValuePairList(5);
            params.add("nsc", event.pageType);
            // Area and item codes are joined with a dot; for example, area "bas" and item "launch"
            // give a=bas.launch. The i parameter is added only when docId is non-empty.
            params.add("a", event.areaCode + "." + event.itemCode);
            params.add("m", "0");
            params.add("u", "about:blank");
            if (StringUtils.isNotEmpty(event.docId)) {
                params.add("i", event.docId);
            }
            
            return params;
        }
    }
    
    /**
     * One queued event with its session and the count of failed send attempts, which the worker
     * raises and checks against three.
     */
    static class Item {
        private final Session session;
        private final Event event;
        private int errorCount;
        
        private Item(Session session, Event event) {
            this.session = session;
            this.event = event;
        }
        
        @Override
        public String toString() {
            return new StringBuilder(300)
                    .append(getClass().getSimpleName())
                    .append("{session=").append(session)
                    .append("\n ,event=").append(event)
                    .append("\n ,errorCount=").append(errorCount)
                    .append('}')
                    .toString();
        }
    }
    
    private Context appContext;
    
    private final LinkedList<Event> history = new LinkedList<Event>();
    
    private final Object historyLock = new Object();
    
    /**
     * Keeps the history bounded: adding an eleventh event removes the oldest one, leaving ten.
     */
    private void record(Event event) {
        synchronized (historyLock) {
            history.add(event);
            if (10 < history.size()) {
                history.poll();
            }
        }
    }
}
