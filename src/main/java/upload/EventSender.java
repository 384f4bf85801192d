/*
 * Turns tracked events into JSON records, keeps them in one queue shared by all appIds, and POSTs
 * the whole queue as one batch. add stamps counters and appends under the queue's lock, flushing
 * once the queue reaches SdkConfig.maxCacheSize. start adds a daemon timer that flushes every 10
 * s, and Monitor flushes whenever a network appears. init must run before any flush, because the
 * network check uses its context, and setup must run after SdkConfig's URLs and inland flag are
 * set.
 */
package upload;

import android.content.Context;

import app.tracking.AppProfile;
import app.tracking.EventData;
import app.tracking.SdkConfig;
import log.Logger;
import util.DeviceUtil;
import util.HttpUtil;
import util.Prefs;
import util.TestDeviceStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Queues events and POSTs them to the collector in batches.
 */
public class EventSender {

    private static EventSender instance;
    /**
     * Read from SdkConfig.serverUrl when the class loads; after that, only setup changes it.
     */
    private static String url = SdkConfig.serverUrl;
    /**
     * Guarded by its own monitor; a batch that fails to send is put back at the front, so the
     * order of events is kept.
     */
    private final List<JSONObject> pending = new ArrayList<>();
    /**
     * The application context from init, used by flush's network check; it is null until init
     * runs.
     */
    private Context context;

    /**
     * Created lazily under the class lock, so concurrent first calls get the same sender.
     */
    public static synchronized EventSender getInstance() {
        if (instance == null) {
            instance = new EventSender();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Chooses the collector URL; run it after the URLs are final.
     */
    public static void setup() {
        // Picks serverUrlCn when inland is true, otherwise serverUrl; a later change to either URL
        // takes effect only after another setup call.
        url = SdkConfig.getInstance().inland ? SdkConfig.serverUrlCn : SdkConfig.serverUrl;
    }

    /**
     * A background sender that flushes every 10 s.
     */
    public void start() {
        // Timer(name, true) runs on a daemon thread. Each start call adds another timer, and
        // reason 2 marks these flushes in the debug log.
        new Timer("EventSender", true).schedule(new TimerTask() {
            @Override
            public void run() {
                flush(2);
            }
        }, 10000, 10000);
    }

    /**
     * Plain events go out with kind event and their eventType as name; user operations use kind
     * user and their eventName.
     */
    public void addEvent(EventData data) {
        add(data, "event", data.eventType);
    }

    public void addUserEvent(EventData data) {
        add(data, "user", data.eventName);
    }

    /**
     * Stamps the per-launch session id and the lifetime counter of its kind, and flushes once
     * SdkConfig.maxCacheSize events are waiting.
     */
    private void add(EventData data, String kind, String name) {
        // The size is captured inside the lock so that flush, which takes the same lock, is called
        // after it is released.
        int size;
        synchronized (pending) {
            // One lifetime counter per kind and appId. For example, kind user and appId app-a use
            // the key user__lifetime_session_idapp-a; the first event reads 0 and stores and sends
            // 1. The read and write can't interleave with another add because of the lock.
            String lifetimeKey = kind + "__lifetime_session_id" + data.appId;
            long lifetimeId = Prefs.getInstance().getLong(lifetimeKey, 0) + 1;
            Prefs.getInstance().putLong(lifetimeKey, lifetimeId);
            // Prefs.increment keeps one stored count per appId that both kinds share. The first
            // call for app-a yields 1, so the caller's EventData gets sessionId 1.
            data.sessionId = String.valueOf(Prefs.increment("__session_id_" + data.appId, 1));
            JSONObject event = new JSONObject();
            try {
                event.put("appid", data.appId);
                // The fid is null until FidUtil has stored it, and org.json then leaves the fid
                // key out.
                event.put("fid", AppProfile.getInstance(data.appId).fid);
                event.put("kind", kind);
                event.put("name", name);
                event.put("properties", data.properties);
                event.put("timestamp", data.timestamp);
                event.put("server_time_offset", data.serverTimeOffset);
                event.put("send_mode", data.sendMode);
                event.put("session_id", data.sessionId);
                event.put("lifetime_id", lifetimeId);
            } catch (JSONException e) {
                Logger.error(e.getMessage());
                return;
            }
            pending.add(event);
            size = pending.size();
        }
        // With maxCacheSize 3, the third add sees size 3 and flushes with reason 1.
        if (size >= SdkConfig.maxCacheSize) {
            flush(1);
        }
    }

    public boolean hasPendingEvents() {
        synchronized (pending) {
            return !pending.isEmpty();
        }
    }

    /**
     * Takes the waiting events as one batch and POSTs it off the caller's thread; a batch that
     * fails goes back to the front of the queue.
     */
    public void flush(int reason) {
        final List<JSONObject> batch;
        synchronized (pending) {
            // An empty queue or no network leaves everything queued for a later flush.
            if (pending.isEmpty() || DeviceUtil.isNetworkUnavailable(context)) {
                return;
            }
            // Copy then clear under the lock, so events added during the upload wait for the next
            // flush instead of being sent twice.
            batch = new ArrayList<>(pending);
            pending.clear();
        }
        Logger.debug("[EventSender] flush " + reason + ": " + batch.size() + " events");
        // Each flush uses its own thread; because batches are cleared from the queue first,
        // concurrent flushes never carry the same event.
        new Thread(() -> {
            try {
                SdkConfig config = SdkConfig.getInstance();
                JSONObject body = new JSONObject();
                // The batch fields are read when the thread runs, not when the events were queued.
                body.put("did", config.deviceId);
                body.put("sdk_version", config.sdkVersion);
                body.put("app_version", config.appVersion);
                body.put("test", TestDeviceStore.getInstance().isTestDevice() ? 1 : 0);
                body.put("events", new JSONArray(batch));
                HttpUtil.request(url, body.toString());
            } catch (Exception e) {
                Logger.error("[EventSender] " + e);
                synchronized (pending) {
                    // Index 0 keeps the failed events ahead of those added meanwhile: a failed [a,
                    // b] with c queued since becomes [a, b, c].
                    pending.addAll(0, batch);
                }
            }
        }).start();
    }
}
