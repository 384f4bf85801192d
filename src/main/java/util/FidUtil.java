/*
 * Fetches this device's fid for one appId from the collector's v2 fid endpoint on a new thread. It
 * stores the fid and the returned region in SdkConfig, AppProfile and Prefs before calling back.
 * RequestCallback runs on that background thread once per request: onSuccess with the fid, or
 * onError with the exception's text.
 */
package util;

import app.tracking.AppProfile;
import app.tracking.SdkConfig;
import log.Logger;

import org.json.JSONObject;

import java.net.URLEncoder;

public class FidUtil {

    public interface RequestCallback {

        void onSuccess(String result);

        void onError(String errMsg);
    }

    /**
     * Off the caller's thread: asks the collector for this appId's fid and the region, and keeps
     * both. Any failure goes to onError.
     */
    public static void requestFid(final String appId, final String reason, final RequestCallback callback) {
        new Thread(() -> {
            try {
                Logger.debug("[FidUtil] " + reason);
                SdkConfig config = SdkConfig.getInstance();
                // Each query value is URL-encoded, so an appId such as app a is sent as app+a and
                // can't break the query.
                String url = SdkConfig.serverUrlV2 + "fid?appid=" + URLEncoder.encode(appId, "UTF-8")
                        + "&did=" + URLEncoder.encode(config.deviceId, "UTF-8")
                        + "&lang=" + URLEncoder.encode(config.language, "UTF-8");
                JSONObject answer = new JSONObject(HttpUtil.request(url, null));
                // getString throws when fid or region is missing, so nothing is stored unless the
                // answer holds both.
                String fid = answer.getString("fid");
                // The region is kept first, so that whoever finds the stored fid finds it too.
                config.regionCode = answer.getString("region");
                Prefs.getInstance().putString("geo_cty", config.regionCode);
                AppProfile.getInstance(appId).fid = fid;
                Prefs.getInstance().putString("__fid_" + appId, fid);
                callback.onSuccess(fid);
            } catch (Exception e) {
                callback.onError(String.valueOf(e));
            }
        }).start();
    }
}
