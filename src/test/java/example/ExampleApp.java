package example;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.tracking.DataAgent;
import app.tracking.ServerUrls;
import callback.EventCallback;
import callback.InitCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK example app, the host's part under Robolectric: an app whose meta-data gives
 * EAS_APP_ID, and an Activity. Start the collector stand-in on port 8080 first (README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.App.class)
public class ExampleApp {

    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            Bundle metaData = new Bundle();
            metaData.putString("EAS_APP_ID", "example-app");
            shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).applicationInfo.metaData = metaData;
            // The collector stand-in answers NTP on this machine.
            Arrays.fill(ServerUrls.ntpServers, "127.0.0.1");
        }
    }

    @Test
    public void run() throws Exception {
        // Sends Robolectric's copy of Android log lines to standard output, so the SDK logging
        // enabled below is visible.
        ShadowLog.stream = System.out;
        DataAgent.setLogEnabled(true);
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        DataAgent.init(activity, new InitCallback() {
            @Override
            public void onError(String error) {
                System.out.println("init error: " + error);
            }

            @Override
            public void onInitialized() {
                System.out.println("initialized");
            }
        }, "http://127.0.0.1:8080");
        DataAgent.setEventCallback(new EventCallback() {
            @Override
            public void onRegion(String region) {
                System.out.println("region: " + region);
            }

            @Override
            public void onError(String error) {
                System.out.println("region error: " + error);
            }
        });
        DataAgent.setSuperProperties(new JSONObject().put("channel", "web"));
        DataAgent.trackEvent("buy", Map.of("item", "pen", "count", 2));
        DataAgent.userSet("{\"name\": \"ann\"}");
        // The user property calls take JSON text, except userSetOnceWithMap, which takes a Map.
        DataAgent.userSetOnce("{\"born\": 1990}");
        DataAgent.userAdd("{\"coins\": 5}");
        DataAgent.userSetOnceWithMap(Map.of("city", "Oslo"));
        // Waits two seconds before the next event, leaving time for the earlier work to run.
        Thread.sleep(2000);
        // Dropped: the remote config of stubs/collector/config.json disables it.
        DataAgent.trackEvent("debug_only", null);
        CountDownLatch ended = new CountDownLatch(1);
        DataAgent.onAppEnd(() -> {
            System.out.println("ended");
            ended.countDown();
        });
        // Blocks with no timeout until the onAppEnd callback counts down.
        ended.await();
    }
}
