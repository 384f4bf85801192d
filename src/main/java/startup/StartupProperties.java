/*
 * Copies device and app fields from SdkConfig into one JSON object per appId and keeps it in a
 * shared static map. StartupReporter reads the same map, locking on it as load does, so load must
 * run for an appId before that appId's report has anything to send.
 */
package startup;

import app.tracking.SdkConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class StartupProperties {

    /**
     * Keyed by appId, so a later load for the same appId replaces the earlier object; every access
     * locks on the map itself.
     */
    static final Map<String, JSONObject> loaded = new HashMap<>();

    /**
     * Collects the device properties that SdkConfig loaded, for StartupReporter to send.
     */
    public static void load(String appId) throws JSONException {
        SdkConfig config = SdkConfig.getInstance();
        // org.json leaves out a key whose value is null, so any SdkConfig field that is still null
        // is simply absent from the object.
        JSONObject properties = new JSONObject();
        properties.put("__model", config.model);
        properties.put("__app_version", config.appVersion);
        properties.put("__package_name", config.packageName);
        properties.put("__os", config.deviceInfo);
        properties.put("__disk_size", config.diskSize);
        properties.put("__device_type", config.deviceType);
        properties.put("__screen_width", config.screenWidth);
        properties.put("__screen_height", config.screenHeight);
        properties.put("__language", config.language);
        properties.put("__timezone", config.timezone);
        properties.put("__sdk_version", config.sdkVersion);
        properties.put("__network", config.networkStatus);
        synchronized (loaded) {
            loaded.put(appId, properties);
        }
    }
}
