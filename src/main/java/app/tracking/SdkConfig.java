/*
 * Process-wide configuration: static send settings and collector URLs, plus a lazily created
 * singleton with device and app details. loadDeviceInfo fills those details from DeviceUtil and
 * Prefs and must run after appId is set, since it builds per-app Prefs keys from it. It also
 * copies older lifetime session ids into per-app keys while those are still 0, and records the SDK
 * version the first time one is seen.
 */
package app.tracking;

import android.content.Context;

import util.DeviceUtil;
import util.Prefs;
import util.StringUtil;
import util.TimeSync;

import java.util.List;

public class SdkConfig {

    public static long lastSendTime;
    public static int sendCount;
    public static int timeoutMillis = 10000;
    public static long expireMillis = 30 * 24 * 60 * 60 * 1000L; //默认30天
    public static int maxCacheSize = 50; //默认50条
    public static int gapVersion = 25;
    public static boolean dbCacheOnly; //为 true 时不读取文件缓存
    private static SdkConfig instance;
    public int sdkState = 1;
    public String model = "";
    public String appVersion = "";
    public String packageName = "";
    public String deviceId = "";
    public String deviceInfo = "";
    public String diskSize = "";
    public String deviceType = "";
    public String screenWidth = "";
    public String screenHeight = "";
    public String language = "";
    public String appId;
    public String sdkVersion = "";
    public String regionCode = "";
    public String appStore = "";
    public boolean inland = false;
    /**
     * Stays null until DataAgent.setTestDevices adopts the first list it is given.
     */
    public List<String> testDeviceIds = null;
    public String timezone = "";
    public int networkStatus = 1;
    /**
     * Each starts at the first entry of its ServerUrls array; DataAgent.checkUrl can rewrite the
     * scheme, host and port.
     */
    public static String serverUrl = ServerUrls.trackUrls[0];
    public static String serverUrlCn = ServerUrls.trackUrlsCn[0];
    public static String serverUrlV2 = ServerUrls.trackUrlsV2[0];
    private SdkConfig() {

    }

    public static SdkConfig getInstance() {
        if (instance == null) {

            instance = new SdkConfig();

        }

        return instance;
    }

    public void loadDeviceInfo(Context context) {
        this.model = DeviceUtil.getModel();
        this.appVersion = DeviceUtil.getAppVersion(context);

        this.sdkVersion = "5.0.38";
        this.packageName = context.getPackageName();
        this.deviceInfo = DeviceUtil.getDeviceInfo();
        this.diskSize = DeviceUtil.getDiskSize();
        this.language = DeviceUtil.getLanguage();
        this.timezone = TimeSync.getTimeZone();
        this.deviceType = DeviceUtil.isPad(context) ? "pad" : "phone";
        this.appStore = DeviceUtil.getMetaString(context, "APP_STORE");
        this.inland = DeviceUtil.getMetaBoolean(context, "APP_INLAND");
        int[] screenSize = DeviceUtil.getScreenSize(context);
        // Index 0 of the DeviceUtil result is stored as height and index 1 as width.
        this.screenHeight = String.valueOf(screenSize[0]);
        this.screenWidth = String.valueOf(screenSize[1]);
        this.networkStatus = DeviceUtil.isNetworkUnavailable(context)?0:1;
        this.regionCode = Prefs.getInstance().getString("geo_cty");
        // Region code falls back to a second Prefs key when the first is empty.
        if (StringUtil.isEmpty(this.regionCode)) {
            this.regionCode = Prefs.getInstance().getString("_geo_cty");
        }
        SdkConfig.gapVersion = Prefs.getInstance().getInt("__gap_v", 25);
        // 迁移旧的 lifetime session id
        String key = "user__lifetime_session_id" + appId;
        // Migration fills only an unset per-app key and never overwrites it; a legacy value of 0
        // or less is ignored.
        if (Prefs.getInstance().getLong(key, 0) == 0) {
            long ndsSessionIntId = Prefs.getInstance().getLong("__lifetime_session_id", 0);
            if (ndsSessionIntId > 0) {
                Prefs.getInstance().putLong(key, ndsSessionIntId);
            }
        }

        String logSessionKey = "event__lifetime_session_id" + appId;
        // Same migration for the event session id, read from a different legacy key.
        if (Prefs.getInstance().getLong(logSessionKey, 0) == 0) {
            long sessionIntId = Prefs.getInstance().getLong("user_lifetime_session_id", 0);

            if (sessionIntId > 0) {
                Prefs.getInstance().putLong(logSessionKey, sessionIntId);
            }
        }
        // 记录当前SDK版本
        String sdkVersion = Prefs.getInstance().getString("eas_sdk_version");
        // Written only when empty, so this key keeps the first SDK version that ran, not the
        // current one.
        if (StringUtil.isEmpty(sdkVersion)) {
            Prefs.getInstance().putString("eas_sdk_version", this.sdkVersion);
        }
    }

}
