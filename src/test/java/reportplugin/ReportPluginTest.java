/*
 * Tests ReportPlugin through the report_plugin channel: each test restarts the SDK as app "app-p",
 * attaches the plugin to an engine binding and a set-up Activity, and sends calls as the engine
 * would. Init success is read from the log line the plugin writes, and event contents from what
 * the collector has taken. JUnit makes a new instance per test, so the messenger, binding and
 * plugin fields are new each time.
 */
package reportplugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;

import static app.tracking.TestHost.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ReportPluginTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(app, messenger);
    private final ReportPlugin plugin = new ReportPlugin();

    @Before
    public void setUp() throws Exception {
        restart("app-p");
        plugin.onAttachedToEngine(binding);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.onAttachedToActivity(() -> activity);
    }

    @After
    public void tearDown() throws Exception {
        awaitSdkThreads();
    }

    /**
     * Sends a call over the report_plugin channel as the engine does and returns its answer.
     */
    private Object call(String method, Object arguments) {
        // The answer is read as soon as send returns, so only a reply given during send is seen; a
        // later one leaves null.
        Object[] answer = new Object[1];
        messenger.send("report_plugin", new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void notImplemented() {
                // notImplemented becomes this string so tests can compare it like a success
                // result.
                answer[0] = "notImplemented";
            }
        });
        return answer[0];
    }

    private boolean initialized() {
        // Init counts as done once the plugin has logged this exact message.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals(">>> MyMainActivity_onInitSuccess"));
    }

    @Test
    public void getPlatformVersionAnswersTheRelease() {
        assertEquals("Android " + Build.VERSION.RELEASE, call("getPlatformVersion", null));
    }

    @Test
    public void initReportSdkSetsAccountIdOnLaterEvents() throws Exception {
        assertEquals("success", call("initReportSDK", "acc-7"));
        assertTrue(initialized());
        assertEquals("success", call("reportEvent", new ArrayList<>(Arrays.asList("level_up", "{\"level\": 4}"))));
        // await waits for the level_up that carries level, the one sent with the JSON.
        JSONObject properties = await("level_up", "level").getJSONObject("properties");
        assertEquals("acc-7", properties.getString("account_id"));
        assertEquals(4, properties.getInt("level"));
        // reportEvent with a bare name instead of a name and JSON list answers fail.
        assertEquals("fail", call("reportEvent", "level_up"));
    }

    @Test
    public void initReportSdkWithoutActivityLeavesSdkAlone() {
        // With no activity attached, initReportSDK does not init the SDK, so the success log never
        // appears.
        plugin.onDetachedFromActivity();
        call("initReportSDK", "acc-7");
        assertFalse(initialized());
    }

    @Test
    public void initReportSdkUsesTheActivityRecreatedOnAConfigChange() {
        // Between a config-change detach and the reattach, init does nothing; after the reattach
        // it uses the recreated Activity.
        plugin.onDetachedFromActivityForConfigChanges();
        call("initReportSDK", "acc-7");
        assertFalse(initialized());
        Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.onReattachedToActivityForConfigChanges(() -> recreated);
        call("initReportSDK", "acc-7");
        assertTrue(initialized());
    }

    @Test
    public void userPropertiesReachTheCollector() throws Exception {
        call("initReportSDK", "acc-7");
        call("reportUserProperty", "{\"name\": \"ann\"}");
        call("reportUserPropertyOnce", "{\"born\": 1990}");
        call("reportTrackAdd", "{\"coins\": 5}");
        assertEquals("ann", await("user_set", "name").getJSONObject("properties").getString("name"));
        assertEquals(1990, await("user_setonce", "born").getJSONObject("properties").getInt("born"));
        assertEquals(5, await("user_add", "coins").getJSONObject("properties").getInt("coins"));
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        assertEquals("notImplemented", call("reportNothing", null));
    }

    @Test
    public void regionIsStoredInPluginPreferences() throws Exception {
        // The network is down while init runs and returns after, so the region comes through the
        // network callback; the plugin then keeps it in report_plugin preferences under region.
        setNetwork(false);
        call("initReportSDK", "acc-7");
        setNetwork(true);
        waitUntil(() -> "US".equals(app.getSharedPreferences("report_plugin", Context.MODE_PRIVATE).getString("region", null)));
    }

    @Test
    public void detachedPluginNoLongerAnswers() {
        plugin.onDetachedFromEngine(binding);
        assertEquals("notImplemented", call("getPlatformVersion", null));
    }
}
