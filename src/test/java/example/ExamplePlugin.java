package example;

import android.app.Activity;
import android.content.Context;

import app.tracking.SdkConfig;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import reportplugin.ReportPlugin;
import upload.EventSender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The plugin example, the Flutter engine's part: attaches the plugin to an engine binding and an
 * activity and sends calls over report_plugin. Start the collector stand-in on port 8080 first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.App.class)
public class ExamplePlugin {

    @Test
    public void run() throws Exception {
        // The server URLs point at port 8080 before the plugin inits the SDK; the v1 and v2 paths
        // are set separately.
        SdkConfig.serverUrl = "http://127.0.0.1:8080/track/app/";
        SdkConfig.serverUrlV2 = "http://127.0.0.1:8080/track/v2/";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BinaryMessenger messenger = new BinaryMessenger();
        FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), messenger);
        ReportPlugin plugin = new ReportPlugin();
        plugin.onAttachedToEngine(binding);
        plugin.onAttachedToActivity(() -> activity);
        send(messenger, "getPlatformVersion", null);
        send(messenger, "initReportSDK", "acc-7");
        send(messenger, "reportEvent", new ArrayList<>(Arrays.asList("level_up", "{\"level\": 4}")));
        // A bare name instead of a name and JSON list; ReportPluginTest shows this answers fail.
        send(messenger, "reportEvent", "level_up");
        send(messenger, "reportUserProperty", "{\"name\": \"ann\"}");
        send(messenger, "reportUserPropertyOnce", "{\"born\": 1990}");
        send(messenger, "reportTrackAdd", "{\"coins\": 5}");
        send(messenger, "reportNothing", null);
        Thread.sleep(2000);
        // flush(0) and a further second come before the region is read from report_plugin
        // preferences.
        EventSender.getInstance().flush(0);
        Thread.sleep(1000);
        System.out.println("region in report_plugin preferences: "
                + activity.getSharedPreferences("report_plugin", Context.MODE_PRIVATE).getString("region", null));
        plugin.onDetachedFromEngine(binding);
        send(messenger, "getPlatformVersion", null);
    }

    private static void send(BinaryMessenger messenger, String method, Object arguments) {
        // Both kinds of answer are printed with the method name.
        messenger.send("report_plugin", new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println(method + " -> " + result);
            }

            @Override
            public void notImplemented() {
                System.out.println(method + " -> not implemented");
            }
        });
    }
}
