/*
 * Fetches per-appId settings from the collector's v2 config endpoint on a new thread. It writes
 * the disabled event names and the enabled flag into that appId's AppProfile. Failures are only
 * logged and leave the profile as it was.
 */
package util;

import app.tracking.AppProfile;
import app.tracking.SdkConfig;
import log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class RemoteConfig {

    /**
     * Off the caller's thread: fetches the appId's config into its AppProfile.
     */
    public static void request(final String appId) {
        new Thread(() -> {
            try {
                String url = SdkConfig.serverUrlV2 + "config?appid=" + URLEncoder.encode(appId, "UTF-8");
                JSONObject config = new JSONObject(HttpUtil.request(url, null));
                AppProfile profile = AppProfile.getInstance(appId);
                // A missing disabled_events array gives an empty list, so a config without it
                // clears any names disabled earlier.
                JSONArray disabled = config.optJSONArray("disabled_events");
                List<String> disabledEvents = new ArrayList<>();
                for (int i = 0; disabled != null && i < disabled.length(); i++) {
                    disabledEvents.add(disabled.getString(i));
                }
                // The list is built fully before assignment, and a getString that throws midway
                // leaves both fields unchanged.
                profile.disabledEvents = disabledEvents;
                // A missing enabled field means 1; for example, {"enabled":0} turns the profile
                // off, which StartupReporter checks.
                profile.enabled = config.optInt("enabled", 1);
            } catch (Exception e) {
                Logger.error("[RemoteConfig] " + e);
            }
        }).start();
    }
}
