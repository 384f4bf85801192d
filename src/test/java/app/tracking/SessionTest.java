/*
 * Starts the SDK under Robolectric against the collector on loopback and checks what reaches it:
 * NTP time sync and the send_mode it sets, the fid fetched once, the region given to the
 * EventCallback, the session setup events and remote config. Each test begins from
 * restart("app-s"), which resets static SDK state but keeps stored preferences, so a further
 * restart inside a test acts as a new launch on the same device. Polling goes through waitUntil
 * and await, and tearDown waits for SDK threads so none outlive the test.
 */
package app.tracking;

import android.app.Activity;
import android.os.SystemClock;

import callback.EventCallback;
import upload.EventSender;
import util.Prefs;
import util.TimeSync;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import static app.tracking.TestHost.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private static final long DAY = 24 * 60 * 60 * 1000L;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        restart("app-s");
        activity = Robolectric.buildActivity(Activity.class).create().get();
    }

    @After
    public void tearDown() throws Exception {
        awaitSdkThreads();
    }

    @Test
    public void timeSyncFollowsTheNtpAnswer() throws Exception {
        collector.clockAhead = 2 * DAY;
        DataAgent.init(activity, null, collector.url);
        waitUntil(() -> TimeSync.getInstance().synced);
        long now = System.currentTimeMillis();
        // The collector's NTP answer runs two days ahead, so the offset is about 2 * DAY; 1000 ms
        // of slack covers the round trip and the gap between reads.
        assertEquals(2 * DAY, TimeSync.getInstance().getClockOffset(), 1000);
        assertEquals(now + 2 * DAY, TimeSync.getInstance().getServerTimeOffset() + SystemClock.elapsedRealtime(), 1000);
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(now + 2 * DAY));
        // format follows the synced clock, so it gives the day two days from now, not the device's
        // day.
        assertEquals(day, TimeSync.getInstance().format("yyyyMMdd"));
        DataAgent.trackEvent("synced", null);
        assertEquals(2, await("synced", null).getInt("send_mode"));
    }

    @Test
    public void withoutNtpAnswerNoSessionSetupRuns() throws Exception {
        Arrays.fill(ServerUrls.ntpServers, "127.0.0.2");
        SdkConfig.timeoutMillis = 300;
        DataAgent.init(activity, null, collector.url);
        TimeSync.getInstance().sync();
        assertFalse(TimeSync.getInstance().synced);
        assertEquals(1, await("launch", null).getInt("send_mode"));
        // launch still arrives, with send_mode 1, but neither user_set nor user_setonce does.
        assertTrue(events("user_setonce").isEmpty() && events("user_set").isEmpty());
    }

    @Test
    public void fidComesOnceFromTheCollectorAndRidesOnEvents() throws Exception {
        DataAgent.init(activity, null, collector.url);
        waitUntil(() -> Prefs.getInstance().getString("__fid_app-s") != null);
        String fid = Prefs.getInstance().getString("__fid_app-s");
        assertEquals(fid, AppProfile.getInstance("app-s").fid);
        DataAgent.trackEvent("with_fid", null);
        assertEquals(fid, await("with_fid", null).getString("fid"));

        // A second start with a fid already stored must keep it; "kept" differs from the
        // collector's answer, which would repeat the same fid for the same app and device.
        restart("app-s");
        Prefs.getInstance().putString("__fid_app-s", "kept");
        DataAgent.init(activity, null, collector.url);
        await("user_set", "__model");
        assertEquals("kept", Prefs.getInstance().getString("__fid_app-s"));
    }

    /**
     * The network is down while init runs and the callback is registered, so the region can only
     * come after the callback is set, once setNetwork(true) calls the SDK's network callbacks.
     */
    private List<String> startWithEventCallback() throws Exception {
        List<String> heard = new CopyOnWriteArrayList<>();
        setNetwork(false);
        DataAgent.init(activity, null, collector.url);
        DataAgent.setEventCallback(new EventCallback() {
            @Override
            public void onRegion(String region) {
                heard.add(region);
            }

            @Override
            public void onError(String error) {
                heard.add("error");
            }
        });
        setNetwork(true);
        return heard;
    }

    @Test
    public void regionReachesTheEventCallbackOnEveryStart() throws Exception {
        List<String> first = startWithEventCallback();
        // The collector returns as region the part of the lang tag after '-', so a tag such as
        // en-US gives US.
        waitUntil(() -> first.contains("US"));

        restart("app-s");
        List<String> later = startWithEventCallback();
        waitUntil(() -> later.contains("US"));

        restart("app-s");
        // With the stored geo_cty cleared, the callback hears onError instead of a region.
        Prefs.getInstance().putString("geo_cty", null);
        List<String> unknown = startWithEventCallback();
        waitUntil(() -> unknown.contains("error"));
    }

    @Test
    public void sessionSetupRunsAfterSync() throws Exception {
        DataAgent.init(activity, null, collector.url);
        long firstStart = await("user_setonce", "__first_start_time").getJSONObject("properties").getLong("__first_start_time");
        assertEquals(System.currentTimeMillis() / 1000, firstStart, 10);
        assertEquals(1, await("user_add", "__activite_days").getJSONObject("properties").getInt("__activite_days"));
        JSONObject firstVersion = await("user_setonce", "__first_version").getJSONObject("properties");
        assertTrue(firstVersion.has("__reg") && firstVersion.has("__store"));
        JSONObject startup = await("user_set", "__model").getJSONObject("properties");
        assertEquals(SdkConfig.getInstance().language, startup.getString("__language"));
    }

    @Test
    public void sessionSetupCountsDaysOnceADayAndFirstsOnceEver() throws Exception {
        DataAgent.init(activity, null, collector.url);
        await("user_set", "__model");

        restart("app-s");
        DataAgent.init(activity, null, collector.url);
        await("user_set", "__model");
        // Events that must not come cannot be awaited, so late ones get 300 ms to show up.
        Thread.sleep(300);
        assertTrue(events("user_add").isEmpty() && events("user_setonce").isEmpty());

        restart("app-s");
        // A clock one day ahead makes this start fall on a new day: activeDays goes to 2 and
        // user_add is sent, while the first-time user_setonce events do not come again.
        collector.clockAhead = DAY;
        DataAgent.init(activity, null, collector.url);
        await("user_add", "__activite_days");
        assertEquals(2, AppProfile.getInstance("app-s").activeDays);
        assertTrue(events("user_setonce").isEmpty());
    }

    @Test
    public void failedFidRequestStillRunsSessionSetup() throws Exception {
        // Port 1 on loopback refuses connections, so the fid request fails; the server URL is then
        // pointed at the collector and EventSender.setup runs so later events still reach it.
        DataAgent.init(activity, null, "http://127.0.0.1:1");
        SdkConfig.serverUrl = collector.url + "/track/app/";
        EventSender.setup();
        await("user_set", "__model");
        assertNull(Prefs.getInstance().getString("__fid_app-s"));
    }

    @Test
    public void remoteConfigOnFirstActivityStartStopsEvents() throws Exception {
        // The collector serves this entry on /config for app-s; init gets the Application, and the
        // config is awaited only after an Activity goes through setup.
        Files.writeString(config.toPath(), "{\"app-s\": {\"enabled\": 1, \"disabled_events\": [\"banned\"]}}");
        DataAgent.init(RuntimeEnvironment.getApplication(), null, collector.url);
        Robolectric.buildActivity(Activity.class).setup();
        waitUntil(() -> AppProfile.getInstance("app-s").disabledEvents.contains("banned"));
        DataAgent.trackEvent("banned", null);
        DataAgent.trackEvent("allowed", null);
        await("allowed", null);
        assertTrue(events("banned").isEmpty());

        restart("app-s");
        Files.writeString(config.toPath(), "{\"app-s\": {\"enabled\": 0}}");
        DataAgent.init(RuntimeEnvironment.getApplication(), null, collector.url);
        Robolectric.buildActivity(Activity.class).setup();
        waitUntil(() -> AppProfile.getInstance("app-s").enabled == 0);
        DataAgent.trackEvent("muted", null);
        // A muted event cannot be awaited, so the queue is flushed and given 300 ms before the
        // check.
        EventSender.getInstance().flush(0);
        Thread.sleep(300);
        assertTrue(events("muted").isEmpty());
    }
}
