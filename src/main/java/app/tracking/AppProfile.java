/*
 * Keeps one profile object per app id, created on first request and held in a map guarded by its
 * own lock, so every caller for an app id shares the same object. The constructor reads the bound
 * id, fid, active-day count and first start time from Prefs, using the shared fid key when the
 * per-app one is empty. First start time is kept in both Prefs and DbCache: a zero from Prefs is
 * filled from DbCache, and a nonzero one is copied to DbCache when DbCache has none.
 */
package app.tracking;

import log.Logger;
import util.DbCache;
import util.Prefs;
import util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppProfile {

    private static final Map<String, AppProfile> instances = new HashMap<>();
    public String appId;
    /**
     * DataAgent.isEnabled treats only the exact value 1 as enabled.
     */
    public int enabled = 1;
    public List<String> disabledEvents = new ArrayList<>(0);
    public Map<String, List<String>> eventProperties = new HashMap<>(3);
    public String bindId = "";
    public String fid = "";
    public int activeDays = 0;
    public long firstStartTime;
    public AppProfile(String appId) {
        this.appId = appId;
        this.bindId = Prefs.getInstance().getString("__bid_" + appId);
        if (StringUtil.isEmpty(Prefs.getInstance().getString("__fid_" + appId))) {
            this.fid = Prefs.getInstance().getString("__fid");
        } else {
            this.fid = Prefs.getInstance().getString("__fid_" + appId);
        }
        this.activeDays = Prefs.getInstance().getInt("activite_days_" + appId, 0);
        //读取第一次启动时间
        if (!SdkConfig.dbCacheOnly) {
            // With dbCacheOnly set this read is skipped, so firstStartTime stays 0 and the DbCache
            // branch below supplies it.
            this.firstStartTime = Prefs.getInstance().getLong("__first_start_time_" + appId, 0);
        }
        if (firstStartTime == 0) {
            String firstStartTimeCache = DbCache.get("__first_start_time_" + appId);
            if (firstStartTimeCache != null) {
                // Throws NumberFormatException if the cached text is not a long.
                firstStartTime = Long.parseLong(firstStartTimeCache);
                Logger.debug("当前文件缓存的第一次启动时间为0，数据库缓存的时间不为空 直接使用" + firstStartTime);
            }
        } else {
            String firstStartTimeCache = DbCache.get("__first_start_time_" + appId);
            if (firstStartTimeCache == null) {
                Logger.debug("当前文件缓存的第一次启动时间不是0，数据库缓存的时间也为空，需要进行备份到数据库缓存");
                DbCache.put("__first_start_time_" + appId, String.valueOf(firstStartTime));
            }
        }
    }

    public static AppProfile getInstance(String appId) {
        synchronized (instances) {
            AppProfile instance = instances.get(appId);

            if (instance == null) {
                instance = new AppProfile(appId);
                instances.put(appId, instance);
            }

            return instance;
        }
    }

}
