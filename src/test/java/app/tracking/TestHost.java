/*
 * Holds the setup every test shares: restart returns the SDK's statics and queue to a fresh
 * process's state, points the server URLs and NTP hosts at one Collector on loopback, and sets the
 * app id meta-data. awaitSdkThreads, run first in restart and in each tearDown, keeps one test's
 * work from reaching the next, while waitUntil is the polling loop that await and the tests build
 * on.
 */
package app.tracking;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import collector.Collector;
import upload.EventSender;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in tests: the collector stand-in on loopback, the app's EAS_APP_ID meta-data,
 * and the SDK's process-wide state as a new process has it.
 */
public class TestHost {

    public static Collector collector;
    public static File config;
    private static NetworkInfo network;

    /**
     * Waits until no SDK thread runs or has just been started. A test calls it before it ends, as
     * one left running would write to the next test's host.
     */
    public static void awaitSdkThreads() throws InterruptedException {
        // A thread counts as SDK work if any frame lies in app.tracking, util, upload or startup,
        // or if it has no frames yet and a default Thread- name; the collector's threads match
        // neither once running. Fails the assert after about 10 s.
        waitUntil(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(thread -> thread.getKey() != Thread.currentThread()
                && (thread.getValue().length == 0 && thread.getKey().getName().startsWith("Thread-")
                || Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().matches("(app\\.tracking|util|upload|startup)\\..*")))));
    }

    /**
     * Lets the SDK's background work end and drops its queue and static state, as a new process
     * has it (stored data stays), and gives
     * the app appId as its EAS_APP_ID, or none when null.
     */
    public static void restart(String appId) throws Exception {
        awaitSdkThreads();
        Field pending = EventSender.class.getDeclaredField("pending");
        pending.setAccessible(true);
        ((List<?>) pending.get(EventSender.getInstance())).clear();
        for (String name : new String[]{"app.tracking.DataAgent", "app.tracking.SdkConfig", "app.tracking.AppProfile",
                "upload.EventSender", "util.TimeSync", "util.Monitor", "util.CallbackDispatcher",
                "util.TestDeviceStore", "startup.StartupProperties", "reportplugin.ReportPreferences"}) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                int modifiers = field.getModifiers();
                field.setAccessible(true);
                // Static booleans become false, static maps are emptied in place, and other
                // non-final object fields become null; Strings and primitives such as ints stay,
                // which is why timeoutMillis, maxCacheSize and the server URLs are set again
                // below.
                if (!Modifier.isStatic(modifiers)) {
                    continue;
                } else if (field.getType() == boolean.class) {
                    field.setBoolean(null, false);
                } else if (Map.class.isAssignableFrom(field.getType())) {
                    ((Map<?, ?>) field.get(null)).clear();
                } else if (!Modifier.isFinal(modifiers) && !field.getType().isPrimitive() && field.getType() != String.class) {
                    field.set(null, null);
                }
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("EAS_APP_ID", appId);
        // The shadow package info lets the meta-data be replaced at run time; a null appId stores
        // a null EAS_APP_ID.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        if (collector == null) {
            config = File.createTempFile("config", ".json");
            collector = new Collector(0, config);
        }
        // An empty config gives no app a remote config, so settings written by an earlier test do
        // not carry over.
        Files.writeString(config.toPath(), "{}");
        collector.batches.clear();
        collector.clockAhead = 0;
        Arrays.fill(ServerUrls.ntpServers, "127.0.0.1");
        SdkConfig.timeoutMillis = 10000;
        SdkConfig.maxCacheSize = 50;
        SdkConfig.serverUrl = collector.url + "/track/app/";
        SdkConfig.serverUrlCn = SdkConfig.serverUrl;
        SdkConfig.serverUrlV2 = collector.url + "/track/v2/";
    }

    /**
     * Takes the network away, or gives it back and tells the callbacks, as the system does.
     */
    public static void setNetwork(boolean up) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        if (!up) {
            // Keeps the active network so a later setNetwork(true) can give it back; true with no
            // earlier false restores null.
            network = manager.getActiveNetworkInfo();
            shadowOf(manager).setActiveNetworkInfo(null);
            return;
        }
        shadowOf(manager).setActiveNetworkInfo(network);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(manager.getActiveNetwork());
        }
    }

    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        boolean met = false;
        // Checks up to 100 times with 100 ms sleeps between, about 10 s; a condition true on the
        // third check costs two sleeps, 200 ms. The last result is asserted, so running out fails
        // the test.
        for (int i = 0; i < 100 && !(met = condition.getAsBoolean()); i++) {
            Thread.sleep(100);
        }
        assertTrue(met);
    }

    /**
     * The events of that name that the collector has taken.
     */
    public static List<JSONObject> events(String name) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject batch : collector.batches) {
            JSONArray events = batch.optJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                if (name.equals(events.optJSONObject(i).optString("name"))) {
                    found.add(events.optJSONObject(i));
                }
            }
        }
        return found;
    }

    /**
     * Flushes until an event of that name, whose properties hold key (any when key is null),
     * reaches the collector, and returns it.
     */
    public static JSONObject await(String name, String key) throws InterruptedException {
        JSONObject[] found = new JSONObject[1];
        waitUntil(() -> {
            // Each try calls flush(0) and then scans every batch taken so far.
            EventSender.getInstance().flush(0);
            for (JSONObject event : events(name)) {
                JSONObject properties = event.optJSONObject("properties");
                if (key == null || properties != null && properties.has(key)) {
                    // Later matches overwrite earlier ones, so when several events match, the last
                    // in collector order is returned.
                    found[0] = event;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    public static JSONObject batchOf(JSONObject event) {
        for (JSONObject batch : collector.batches) {
            JSONArray events = batch.optJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                // Matches by identity, so the event must be the very object from
                // collector.batches, as events and await return; an equal copy gives null.
                if (events.opt(i) == event) {
                    return batch;
                }
            }
        }
        return null;
    }
}
