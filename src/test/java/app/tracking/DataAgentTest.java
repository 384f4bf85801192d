/*
 * Robolectric tests that drive DataAgent through init, event tracking, user operations,
 * test-device marking, app end and the activity lifecycle, and check what reaches the collector.
 * Each test starts after restart("app-a") and ends with awaitSdkThreads, both from TestHost. Sent
 * events are read back through await, events and batchOf, and batchOf leads from an event to the
 * body of the batch it arrived in.
 */
package app.tracking;

import android.app.Activity;
import android.app.Application;

import callback.InitCallback;
import upload.EventSender;
import util.DbCache;
import util.Prefs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static app.tracking.TestHost.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DataAgentTest {

    /**
     * Every InitCallback message in call order, so a test can assert exactly which outcomes init
     * reported.
     */
    private final List<String> heard = new ArrayList<>();
    private final InitCallback callback = new InitCallback() {
        @Override
        public void onError(String error) {
            heard.add(error);
        }

        @Override
        public void onInitialized() {
            heard.add("initialized");
        }
    };
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Every test starts from the same appId, and init gets an Activity context rather than the
        // Application.
        restart("app-a");
        activity = Robolectric.buildActivity(Activity.class).create().get();
    }

    @After
    public void tearDown() throws Exception {
        awaitSdkThreads();
    }

    @Test
    public void initKeepsOneDeviceIdInPrefsAndDbCache() throws Exception {
        // The first init creates the id and writes it to both Prefs and DbCache.
        DataAgent.init(activity, callback);
        String deviceId = SdkConfig.getInstance().deviceId;
        assertEquals(Collections.singletonList("initialized"), heard);
        assertEquals(deviceId, Prefs.getInstance().getString("__did"));
        assertEquals(deviceId, DbCache.get("__did"));
        assertEquals("Android " + android.os.Build.VERSION.RELEASE, SdkConfig.getInstance().deviceInfo);

        // Second run: DbCache has lost the id, so init must take it from Prefs and write it back
        // to DbCache.
        restart("app-a");
        DbCache.put("__did", null);
        DataAgent.init(activity, callback);
        assertEquals(deviceId, SdkConfig.getInstance().deviceId);
        assertEquals(deviceId, DbCache.get("__did"));

        // Third run: Prefs has lost the id, so it must come back from DbCache alone.
        restart("app-a");
        Prefs.getInstance().putString("__did", null);
        DataAgent.init(activity, callback);
        assertEquals(deviceId, SdkConfig.getInstance().deviceId);
    }

    @Test
    public void initWithoutAppIdReportsError() throws Exception {
        // With no appId, init reports only the error, never onInitialized, and trackEvent queues
        // nothing.
        restart(null);
        DataAgent.init(activity, callback);
        DataAgent.trackEvent("buy", null);
        assertEquals(Collections.singletonList("appId is NULL"), heard);
        assertFalse(EventSender.getInstance().hasPendingEvents());
    }

    @Test
    public void reqUrlPointsEveryCollectorUrlAtItsHost() throws Exception {
        // Only the scheme, host and port of the given URL are kept; /any/path is replaced by the
        // fixed collector paths.
        DataAgent.init(activity, callback, "http://127.0.0.1:8123/any/path");
        assertEquals("http://127.0.0.1:8123/track/app/", SdkConfig.serverUrl);
        assertEquals("http://127.0.0.1:8123/track/app/", SdkConfig.serverUrlCn);
        assertEquals("http://127.0.0.1:8123/track/v2/", SdkConfig.serverUrlV2);

        restart("app-a");
        // A string that isn't a URL is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> DataAgent.init(activity, callback, "no url"));
    }

    @Test
    public void initInstanceGivesSecondAppIdItsOwnAgent() throws Exception {
        DataAgent.init(activity, callback, collector.url);
        // A second appId gets its own AppProfile and its own agent, whose events carry app-b as
        // appid.
        DataAgent second = DataAgent.initInstance(activity, "app-b", null);
        assertNotSame(AppProfile.getInstance("app-a"), AppProfile.getInstance("app-b"));
        second.trackEventWithMap("second_buy", null);
        assertEquals("app-b", await("second_buy", null).getString("appid"));
    }

    @Test
    public void setLogEnabledTurnsDebugLinesOnAndOff() {
        // While logging is on, setTestDevices writes at least one line under the tag; the same
        // call with logging off adds none, so the count stays the same.
        DataAgent.setLogEnabled(true);
        DataAgent.setTestDevices(new ArrayList<>());
        int lines = ShadowLog.getLogsForTag("app.tracking").size();
        assertTrue(lines > 0);
        DataAgent.setLogEnabled(false);
        DataAgent.setTestDevices(new ArrayList<>());
        assertEquals(lines, ShadowLog.getLogsForTag("app.tracking").size());
    }

    @Test
    public void eventCarriesPropertiesAndSuperProperties() throws Exception {
        DataAgent.init(activity, callback, collector.url);
        // Super properties accumulate over calls, so channel and level both survive, while the
        // object with an empty key is refused.
        DataAgent.setSuperProperties(new JSONObject().put("channel", "web"));
        DataAgent.setSuperProperties(new JSONObject().put("level", 3));
        DataAgent.setSuperProperties(new JSONObject().put("", "refused"));
        DataAgent.trackEvent("buy", Map.of("item", "pen", "count", 2));
        JSONObject event = await("buy", "item");
        JSONObject properties = event.getJSONObject("properties");
        // Lengths are compared because key order is fixed neither in JSONObject nor in Map.of; a
        // stray key, such as the empty one, would make the text longer.
        assertEquals("{\"channel\":\"web\",\"level\":3,\"item\":\"pen\",\"count\":2}".length(), properties.toString().length());
        assertEquals("web", properties.getString("channel"));
        assertEquals(3, properties.getInt("level"));
        assertEquals(2, properties.getInt("count"));
        assertEquals("app-a", event.getString("appid"));
        for (String key : new String[]{"fid", "timestamp", "server_time_offset", "send_mode", "session_id"}) {
            assertTrue(key, event.has(key));
        }
        // did is a field of the batch body, not of the event, so it is read from the batch the
        // event arrived in.
        assertEquals(SdkConfig.getInstance().deviceId, batchOf(event).getString("did"));
    }

    @Test
    public void eventsAreDroppedWhenNameEmptyOrDisabled() throws Exception {
        DataAgent.init(activity, callback, collector.url);
        // Three ways an event is dropped: an empty name, a name in disabledEvents, and enabled set
        // to anything but 1.
        AppProfile.getInstance("app-a").disabledEvents = Collections.singletonList("banned");
        DataAgent.trackEvent("", null);
        DataAgent.trackEvent("banned", null);
        AppProfile.getInstance("app-a").enabled = 0;
        DataAgent.trackEvent("muted", null);
        AppProfile.getInstance("app-a").enabled = 1;
        DataAgent.trackEvent("allowed", null);
        // The queue keeps its order and every flush sends all of it, so once allowed has arrived,
        // any event queued before it would have arrived too.
        await("allowed", null);
        assertEquals(0, events("").size() + events("banned").size() + events("muted").size());
    }

    @Test
    public void userOperationsArriveWithoutSuperProperties() throws Exception {
        DataAgent.init(activity, callback, collector.url);
        // Set before the user operations to show that they ignore super properties: each body
        // below equals its own input alone.
        DataAgent.setSuperProperties(new JSONObject().put("channel", "web"));
        DataAgent.userSet("{\"name\": \"ann\"}");
        DataAgent.userSetOnce("{\"born\": 1990}");
        DataAgent.userAdd("{\"coins\": 5}");
        // The map form gives the same user_setonce event as the JSON text form.
        DataAgent.userSetOnceWithMap(Map.of("city", "Oslo"));
        // Text that isn't JSON must not throw; the last assertion expects some user_set event
        // without a properties key.
        DataAgent.userSet("not json");
        assertEquals("{\"name\":\"ann\"}", await("user_set", "name").getJSONObject("properties").toString());
        assertEquals("{\"born\":1990}", await("user_setonce", "born").getJSONObject("properties").toString());
        assertEquals("{\"coins\":5}", await("user_add", "coins").getJSONObject("properties").toString());
        assertEquals("{\"city\":\"Oslo\"}", await("user_setonce", "city").getJSONObject("properties").toString());
        assertTrue(events("user_set").stream().anyMatch(event -> !event.has("properties")));
    }

    @Test
    public void testDevicesMarkTheirBatches() throws Exception {
        // Set before init; the list lacks this device's id, so its batches carry test 0.
        DataAgent.setTestDevices(new ArrayList<>(Arrays.asList("another-device")));
        DataAgent.init(activity, callback, collector.url);
        String deviceId = SdkConfig.getInstance().deviceId;
        DataAgent.trackEvent("first", null);
        assertEquals(0, batchOf(await("first", null)).getInt("test"));

        restart("app-a");
        // The id survives restart, as the first test shows; once it is listed, the next batches
        // carry test 1.
        DataAgent.setTestDevices(new ArrayList<>(Arrays.asList(deviceId)));
        DataAgent.init(activity, callback, collector.url);
        DataAgent.trackEvent("second", null);
        assertEquals(1, batchOf(await("second", null)).getInt("test"));
    }

    @Test
    public void onAppEndSendsPlayTimeThenEnds() throws Exception {
        DataAgent.init(activity, callback, collector.url);
        CountDownLatch ended = new CountDownLatch(1);
        // onAppEnd must run the EndCallback within 5 s and send eas_app_end carrying __play_time.
        DataAgent.onAppEnd(ended::countDown);
        assertTrue(ended.await(5, TimeUnit.SECONDS));
        await("eas_app_end", "__play_time");
    }

    @Test
    public void activityLifecycleTracksLaunchFlushAndAppEnd() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The Application is passed here, and setup takes each Activity through create, start and
        // resume.
        DataAgent.init(app, callback, collector.url);
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        first.pause();
        // The first pause yields exactly one launch event.
        waitUntil(() -> events("launch").size() == 1);
        DataAgent.trackEvent("after_pause", null);
        first.resume().pause();
        // 300 ms after the second pause the queue still holds events, so that pause did not flush
        // after_pause.
        Thread.sleep(300);
        assertTrue(EventSender.getInstance().hasPendingEvents());

        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // Advancing the system clock by 16 s is exactly the __play_time that eas_app_end must
        // report.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
        // Both activities stop, ending the app; starting the second activity does not count as a
        // new launch, so launch stays at 1.
        first.stop();
        second.pause().stop();
        assertEquals(16, await("eas_app_end", "__play_time").getJSONObject("properties").getInt("__play_time"));
        assertEquals(1, events("launch").size());
    }

    @Test
    public void eventsWaitForFlushOrFullQueueAndFailedBatchesStay() throws Exception {
        // Every NTP server becomes a local address and the timeout drops to 300 ms, which bounds
        // each NTP attempt and HTTP request in this test.
        Arrays.fill(ServerUrls.ntpServers, "127.0.0.2");
        SdkConfig.timeoutMillis = 300;
        DataAgent.init(RuntimeEnvironment.getApplication(), callback, collector.url);
        // With a cap of 3, q1 and q2 stay queued below it; q3 reaches it and flushes, so q1 and q3
        // arrive in the same batch.
        SdkConfig.maxCacheSize = 3;
        DataAgent.trackEvent("q1", null);
        DataAgent.trackEvent("q2", null);
        Thread.sleep(300);
        assertTrue(events("q1").isEmpty());
        DataAgent.trackEvent("q3", null);
        waitUntil(() -> events("q3").size() == 1);
        assertSame(batchOf(events("q1").get(0)), batchOf(events("q3").get(0)));

        String taken = SdkConfig.serverUrl;
        // Port 1 makes the upload fail, and setup must run again for EventSender to use the
        // changed serverUrl.
        SdkConfig.serverUrl = "http://127.0.0.1:1/track/app/";
        EventSender.setup();
        DataAgent.trackEvent("retried", null);
        EventSender.getInstance().flush(0);
        // The failed batch returns to the queue, so pending events reappear once the flush thread
        // fails.
        waitUntil(() -> EventSender.getInstance().hasPendingEvents());
        SdkConfig.serverUrl = taken;
        // With the URL restored, a later flush delivers the retried event.
        EventSender.setup();
        await("retried", null);
    }
}
