/*
 * Entry point of the tracking SDK. Static init runs one-time setup of storage, senders, time sync
 * and a lifecycle tracker, then creates one agent per app id and stores the agent for the manifest
 * app id in the static field that all static wrappers use. Each agent resolves the device id
 * across Prefs and DbCache, asks for a fid if none is stored, and runs initSession, which proceeds
 * only once TimeSync is synced. Events pass through trackEventInternal, which merges in the
 * persisted super properties, and user operations pass through trackRaw; both end in EventSender
 * queues. ActivityTracker follows visible activities to emit launch and app-end events.
 */
package app.tracking;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import callback.EndCallback;
import callback.EventCallback;
import callback.InitCallback;
import log.Logger;
import startup.StartupProperties;
import startup.StartupReporter;
import upload.EventSender;
import util.CallbackDispatcher;
import util.DbCache;
import util.DeviceUtil;
import util.FidUtil;
import util.IdGenerator;
import util.JsonChecker;
import util.JsonUtil;
import util.Monitor;
import util.Prefs;
import util.RemoteConfig;
import util.StringUtil;
import util.TestDeviceStore;
import util.TimeSync;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DataAgent {

    /**
     * Set by init; the constructor checks whether it is an Activity before requesting config and
     * tracking launch.
     */
    private static Context context;
    private static InitCallback initCallback;
    /**
     * Becomes true once initInstance finishes one-time setup; isEnabled also requires it, so
     * events before that point are dropped.
     */
    private static volatile boolean initialized = false;
    /**
     * Process-wide flags so remote config is requested, and launch tracked, at most once, whether
     * by the constructor or by ActivityTracker.
     */
    private static volatile boolean configRequested = false;
    private static volatile boolean launched = false;
    private static ActivityTracker activityTracker;
    /**
     * One agent per app id, guarded by synchronizing on the map itself; ActivityTracker iterates
     * it to reach the agent of the main app id.
     */
    private static final Map<String, DataAgent> instances = new HashMap<>();
    /**
     * Agent for the manifest app id, set only by init; every static wrapper returns silently while
     * it is null.
     */
    private static DataAgent instance;
    private final String appId;
    private final AppProfile profile;
    /**
     * elapsedRealtime at construction; saveFirstStartTime subtracts the time elapsed since then to
     * date the session start.
     */
    private long sessionStartTime;
    /**
     * Guards the read, merge and write of the super properties string in Prefs for this agent.
     */
    private Object lock = new Object();
    private long lastSendTime = 0;

    private DataAgent(final String appId) {
        this.appId = appId;
        profile = AppProfile.getInstance(appId);
        sessionStartTime = SystemClock.elapsedRealtime();
        Prefs.getInstance().putInt("__session_id_" + appId, 0); //每次启动时把session_id重置为0
        if (!SdkConfig.dbCacheOnly) {
            //读取文件缓存did
            SdkConfig.getInstance().deviceId = Prefs.getInstance().getString("__did");
        }
        // Device id lookup order is Prefs (unless dbCacheOnly), then DbCache, then a newly
        // generated id written to both stores. When Prefs already had one, it is copied to DbCache
        // if that store is empty, so each store can restore the other.
        if (StringUtil.isEmpty(SdkConfig.getInstance().deviceId)) {
            SdkConfig.getInstance().deviceId = DbCache.get("__did");
            if (StringUtil.isEmpty(SdkConfig.getInstance().deviceId)) {
                SdkConfig.getInstance().deviceId = IdGenerator.createDeviceId();
                DbCache.put("__did", SdkConfig.getInstance().deviceId);
                Prefs.getInstance().putString("__did", SdkConfig.getInstance().deviceId);
                Logger.debug("[YFDataAgent] did is null,create did： " + SdkConfig.getInstance().deviceId);
            }
        } else {
            Logger.debug("[YFDataAgent] 文件缓存did不为空" + SdkConfig.getInstance().deviceId);
            String mSharedDID = DbCache.get("__did");
            if (StringUtil.isEmpty(mSharedDID)) {
                Logger.debug("[YFDataAgent] 数据库缓存did为空,复制文件缓存did到数据库缓存");
                DbCache.put("__did", SdkConfig.getInstance().deviceId);
            }
        }
        String fid = Prefs.getInstance().getString("__fid_" + appId);
        // Without a per-app fid, initSession waits until the fid request ends, successfully or
        // not; in every case initSession still returns early until TimeSync is synced.
        if (StringUtil.isEmpty(fid)) {
            // 没有fid, 请求接口
            FidUtil.requestFid(appId, "FID IS NULL", new FidUtil.RequestCallback() {
                @Override
                public void onSuccess(String result) {
                    Logger.debug("FidUtil.requestFid checkTime onSucess: " + result);
                    initSession();
                    return;
                }

                @Override
                public void onError(String errMsg) {
                    Logger.debug("FidUtil.requestFid checkTime onError:" + errMsg);
                    initSession();
                    return;
                }
            });

        } else {
            Logger.debug("[YFDataAgent] fid not null ");
            initSession();
        }

        // Only when init was given an Activity context; otherwise
        // ActivityTracker.onActivityStarted requests config and tracks launch.
        if (context instanceof Activity) {
            Logger.debug(" context instanceof Activity");
            if (!configRequested) {
                configRequested = true;
                RemoteConfig.request(appId);
                Logger.debug("[requestConfig] context instanceof Activity");
            }
            if (!launched && appId.equals(SdkConfig.getInstance().appId)) {
                launched = true;
                // initialized is already true at this point, so the event passes isEnabled as long
                // as the profile is enabled.
                trackEventWithMap("launch", new HashMap<>());
                Logger.debug("[YFDataAgent] activity launch");
            }
        }
    }

    /**
     * Starts each event's properties from the persisted super properties; a merge failure is
     * swallowed and leaves the object empty or partly filled.
     */
    private JSONObject buildBaseProperties() {
        JSONObject properties = new JSONObject();
        try {
            JsonUtil.merge(getSuperProperties(), properties, TimeZone.getDefault());
        } catch (Exception e) {
        }
        return properties;
    }


    /**
     * Registered once on the Application. It keeps weak references to activities it has seen, and
     * startTime marks when the first one appeared; both onActivityStopped and trackAppEnd compute
     * play time from it.
     */
    public static class ActivityTracker implements Application.ActivityLifecycleCallbacks {

        public static long startTime;
        private final List<WeakReference<Activity>> activities = new ArrayList<>();
        private long lastPauseTime = 0;

        ActivityTracker() {
            startTime = SystemClock.elapsedRealtime();
        }

        // 返回 true 表示该 Activity 不在栈中
        private boolean updateActivityStack(Activity activity, boolean isRemove) {
            // Linear search by identity; only the matching entry is removed, so references whose
            // activity was collected stay in the list and count toward its size.
            boolean isNewActivity = true;
            Iterator<WeakReference<Activity>> it = activities.iterator();
            while (it.hasNext()) {
                if (activity == it.next().get()) {
                    isNewActivity = false;
                    if (isRemove) {
                        it.remove();
                    }
                    break;
                }
            }
            return isNewActivity;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            try {
                boolean isNew = updateActivityStack(activity, false);
                if (isNew) {
                    activities.add(new WeakReference<>(activity));
                    // A size of 1 after adding means the first activity just became visible, so
                    // the play-time clock restarts.
                    if (activities.size() == 1) {
                        startTime = SystemClock.elapsedRealtime();
                    }
                }

                if (!configRequested) {
                    configRequested = true;
                    RemoteConfig.request(SdkConfig.getInstance().appId);
                }

                // Tracks launch through the agent of the main app id; if that agent is not yet in
                // instances, launched stays false and the next start tries again.
                if (!launched) {
                    HashMap<String, Object> emptyObj = new HashMap<>();
                    synchronized (instances) {
                        Iterator<DataAgent> it = instances.values().iterator();
                        while (it.hasNext()) {
                            DataAgent dataAgent = it.next();
                            if (dataAgent.profile.appId.equals(SdkConfig.getInstance().appId)) {
                                launched = true;
                                Logger.debug("onActivityStarted launch");
                                dataAgent.trackEventWithMap("launch", emptyObj);
                            }
                        }
                    }
                }

            } catch (Exception e) {

            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            boolean isNew = updateActivityStack(activity, false);
            if (isNew) {
                this.activities.add(new WeakReference<>(activity));
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            boolean isNew = updateActivityStack(activity, false);
            if (isNew) {
                this.activities.add(new WeakReference<>(activity));
            }

            // Flushes pending events at most once per 15 seconds of wall-clock time. Example:
            // pauses at 0 s, 10 s and 20 s flush at 0 s and 20 s only; lastPauseTime starts at 0,
            // so the first pause always passes the check.
            if ((System.currentTimeMillis() - this.lastPauseTime) > 15 * 1000) {
                this.lastPauseTime = System.currentTimeMillis();
                if (EventSender.getInstance().hasPendingEvents()) {
                    EventSender.getInstance().flush(3);
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            try {
                // Removes the activity; an activity that was never tracked ends the handler here.
                boolean isNew = updateActivityStack(activity, true);
                if (isNew) {
                    return;
                }

                // When the last tracked activity stops, play time is whole seconds since
                // startTime, and only values over 15 are sent. Example: 15 999 ms gives 15 and is
                // skipped, while 16 000 ms gives 16 and is sent.
                if (this.activities.size() == 0 && startTime != 0) {
                    long playSeconds = (SystemClock.elapsedRealtime() - startTime) / 1000;
                    if (playSeconds > 15) {
                        Map<String, Object> playTime = new HashMap<>();
                        playTime.put("__play_time", playSeconds);
                        //当前账户
                        synchronized (DataAgent.instances) {
                            Iterator<DataAgent> it = DataAgent.instances.values().iterator();
                            while (it.hasNext()) {
                                DataAgent dataAgent = it.next();
                                if (dataAgent.appId.equals(SdkConfig.getInstance().appId)) {
                                    dataAgent.trackEventWithMap("eas_app_end", playTime);
                                }

                            }
                        }

                    }
                }


            } catch (Exception e) {

            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

    }

    private static void checkUrl(String sURL) {

        if (!StringUtil.isEmpty(sURL)) {

            URL url = null;
            try {
                url = new URL(sURL);
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(e);
            }

            String protocol = url.getProtocol();
            String hostName = url.getHost();

            // getPort returns -1 when the URL names no port, so the default port stays implicit.
            String portStr = url.getPort() > 0 ? ":" + url.getPort() : "";
            // Each collector URL keeps its path and takes this scheme, host and port.
            String host = protocol + "://" + hostName + portStr;
            SdkConfig.serverUrl = SdkConfig.serverUrl.replaceFirst("^[^/]*//[^/]*", host);
            SdkConfig.serverUrlCn = SdkConfig.serverUrlCn.replaceFirst("^[^/]*//[^/]*", host);
            SdkConfig.serverUrlV2 = SdkConfig.serverUrlV2.replaceFirst("^[^/]*//[^/]*", host);
        }

    }

    /**
     * Reaches only the main agent; other app ids need saveSuperProperties on their own agent.
     */
    public static void setSuperProperties(JSONObject superProperties) {
        if (instance == null) {
            return;
        }

        instance.saveSuperProperties(superProperties);
    }

    /**
     * Reads the stored JSON string, merges the new object into it through JsonUtil.merge and
     * writes the result back under lock, so concurrent calls on this agent don't overwrite each
     * other. Null or invalid input is ignored.
     */
    public void saveSuperProperties(JSONObject superProperties) {
        if (!isEnabled()) {
            Logger.debug("setSuperProperties isEnabled error");
            return;
        }
        try {
            if (null == superProperties || !JsonChecker.isValid(superProperties)) {
                Logger.debug("setSuperProperties null error");
                return;
            }
            synchronized (lock) {
                String superProperties_str = Prefs.getInstance().getString("__super_pros" + appId);
                JSONObject properties;

                if (StringUtil.isEmpty(superProperties_str)) {
                    properties = new JSONObject();
                } else {
                    properties = new JSONObject(superProperties_str);
                }

                JsonUtil.merge(superProperties, properties, TimeZone.getDefault());
                Prefs.getInstance().putString("__super_pros" + appId, properties.toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The first call adopts the caller's list object itself; later calls add into that same list,
     * so the caller's list changes too.
     */
    public static void setTestDevices(List<String> testDevices) {
        Logger.debug("setTestDevice --- ");
        if ( SdkConfig.getInstance().testDeviceIds == null ){
            SdkConfig.getInstance().testDeviceIds = testDevices;
        } else {
            SdkConfig.getInstance().testDeviceIds.addAll(testDevices);
        }
    }

    /**
     * An empty appId is rejected before any setup. The order of setup matters: Prefs is
     * initialised before anything reads it, loadDeviceInfo runs after the main app id is settled
     * because it builds per-app keys from it, and DbCache is ready before any agent constructor
     * reads it.
     */
    public static DataAgent initInstance(final Context context, final String appId, final String reqUrl) {
        if (StringUtil.isEmpty(appId)) {
            if (initCallback != null) {
                initCallback.onError("appId is NULL");
            }
            return null;
        }

        if (!initialized) {
            Prefs.init(context);
            // The main app id is the manifest EAS_APP_ID value when present, otherwise the appId
            // passed in; this block only fills it while it is empty.
            if (StringUtil.isEmpty(SdkConfig.getInstance().appId)) {
                String metaAppId = DeviceUtil.getMetaString(context, "EAS_APP_ID");
                SdkConfig.getInstance().appId = metaAppId;
                if (StringUtil.isEmpty(SdkConfig.getInstance().appId)) {
                    SdkConfig.getInstance().appId = appId;
                }
            }
            checkUrl(reqUrl);
            SdkConfig.getInstance().loadDeviceInfo(context);

            EventSender.getInstance().init(context);
            DbCache.init(context);

            TestDeviceStore.getInstance().load(context);
            CallbackDispatcher.refresh();
            EventSender.getInstance().start();
            // When TimeSync calls this listener, every existing agent checks its fid again and
            // reruns initSession, which needs synced to proceed.
            TimeSync.getInstance().setOnSyncedListener(() -> {
                requestAllFids();
            });
            EventSender.setup();
            Monitor monitor = Monitor.get(context);
            if (monitor != null) {
                monitor.start();
            }
            // Registering on the Application context lets the tracker see every activity of the
            // app.
            if (activityTracker == null) {
                activityTracker = new ActivityTracker();
                ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(activityTracker);
            }

            initialized = true;

        }

        if (!initialized) {
            if (initCallback != null) {
                initCallback.onError("not init");
                return null;
            }
        }

        // Returns the existing agent for an app id seen before, so constructor side effects such
        // as the session reset, fid request and launch happen once per app id per process.
        synchronized (instances) {
            DataAgent instance = instances.get(appId);

            if (instance == null) {
                instance = new DataAgent(appId);
                instances.put(appId, instance);
            }

            return instance;
        }
    }

    public void handleEventCallback(EventCallback eventCallback) {
        // CallbackDispatcher is addressed statically, so the callback is not tied to this agent.
        CallbackDispatcher.setEventCallback(eventCallback);
    }

    public static void setEventCallback(EventCallback eventCallback) {
        if (instance == null) {
            return;
        }

        instance.handleEventCallback(eventCallback);
    }

    /**
     * The static wrappers route to the main agent only and do nothing before init has set it.
     */
    public static void trackEvent(String eventType, Map<String, Object> properties) {
        if (instance == null) {
            return;
        }

        instance.trackEventWithMap(eventType, properties);

    }

    public static void userAdd(String data) {
        if (instance == null) {
            return;
        }

        instance.addUser(data);
    }

    public static void userSet(String data) {
        if (instance == null) {
            return;
        }

        instance.setUser(data);
    }

    public static void userSetOnce(String data) {
        if (instance == null) {
            return;
        }

        instance.setUserOnce(data);
    }

    public static void userSetOnceWithMap(Map<String, Object> properties) {
        if (instance == null) {
            return;
        }

        instance.setUserOnceMap(properties);
    }

    /**
     * Returns early until TimeSync is synced; it is reached again from the fid callbacks and the
     * sync listener. The first-start, active-day and first-version steps each guard themselves
     * with Prefs markers, so repeated calls send those user events only once, or once per day for
     * active days.
     */
    private void initSession() {
        if (!TimeSync.getInstance().synced) {
            return;
        }
        saveFirstStartTime();
        trackActiveDays();
        trackFirstVersion();
        try {
            StartupProperties.load(appId);
            new StartupReporter(appId).report();
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

    }

    private void trackActiveDays() {

        // isNewActiveDay runs first for every app id and updates its counters, but only the main
        // app id sends the user_add.
        if (isNewActiveDay() && appId.equals(SdkConfig.getInstance().appId)) {
            Map<String, Object> properties = new HashMap<>();
            properties.put("__activite_days", 1);
            trackUserMap("user_add", properties);
        }
    }

    public static void onAppEnd(final EndCallback endCallback) {
        if (instance == null) {
            return;
        }

        instance.trackAppEnd(endCallback);
    }

    public static void init(Context context, InitCallback initCallback) {
        // Uses the default collector URLs.
        DataAgent.init(context, initCallback, null);
    }

    /**
     * Context and callback are stored on every call, but only the first call that finds an app id
     * creates the main agent, and the manifest app id overrides any main app id set earlier.
     */
    public static void init(Context context, InitCallback initCallback, String reqUrl) {
        DataAgent.context = context;
        DataAgent.initCallback = initCallback;

        if (instance == null) {
            String metaAppId = DeviceUtil.getMetaString(context.getApplicationContext(), "EAS_APP_ID");
            if (StringUtil.isEmpty(metaAppId)) {
                if (initCallback != null) {
                    initCallback.onError("appId is NULL");
                }
                return;
            }
            SdkConfig.getInstance().appId = metaAppId;
            Logger.debug("[init] sharedInstance getMetaData appId:" + metaAppId);
            instance = initInstance(context, metaAppId, reqUrl);
            if (initCallback != null) {
                initCallback.onInitialized();
            }

        }
    }

    /**
     * Runs only while the per-app Prefs value is 0. A value under the shared key is reused;
     * otherwise the time is the wall clock plus the TimeSync offset, minus the time since this
     * agent was created, in seconds. Example: now 100 000 ms, offset 2 000, created 40 000 ms ago
     * gives (100 000 + 2 000 − 40 000) / 1000 = 62. The result goes to Prefs, DbCache and the
     * profile, and the main app id also sends it as user_setonce.
     */
    private void saveFirstStartTime() {
        // 第一次启动时间存储到本地
        if (Prefs.getInstance().getLong("__first_start_time_" + appId, 0) == 0) {
            long firstStartTime = Prefs.getInstance().getLong("__first_start_time", 0);
            if (firstStartTime > 0) {
                Logger.debug("firstStartTime put:" + firstStartTime);
                Prefs.getInstance().putLong("__first_start_time_" + appId, firstStartTime);
                profile.firstStartTime = firstStartTime;
                DbCache.put("__first_start_time_" + appId, String.valueOf(firstStartTime));
                if (appId.equals(SdkConfig.getInstance().appId)) {
                    Map<String, Object> properties = new HashMap<>();
                    properties.put("__first_start_time", firstStartTime);
                    trackUserMap("user_setonce", properties);
                }
            } else {
                long firstStartTimeStemp = (System.currentTimeMillis() + TimeSync.getInstance().getClockOffset() - (SystemClock.elapsedRealtime() - sessionStartTime)) / 1000;
                Prefs.getInstance().putLong("__first_start_time_" + appId, firstStartTimeStemp);
                profile.firstStartTime = firstStartTimeStemp;
                DbCache.put("__first_start_time_" + appId, String.valueOf(firstStartTimeStemp));
                if (appId.equals(SdkConfig.getInstance().appId)) {
                    Map<String, Object> properties = new HashMap<>();
                    properties.put("__first_start_time", firstStartTimeStemp);
                    trackUserMap("user_setonce", properties);

                }
            }

        }
    }

    private void trackFirstVersion() {
        // isFirstStartApp sets its Prefs flag on the first call for any app id, but only the main
        // app id sends version, region and store.
        if (isFirstStartApp() && appId.equals(SdkConfig.getInstance().appId)) {
            String firstVersion = SdkConfig.getInstance().appVersion;
            Map<String, Object> properties = new HashMap<>();
            properties.put("__first_version", firstVersion);
            properties.put("__reg", SdkConfig.getInstance().regionCode);
            properties.put("__store", SdkConfig.getInstance().appStore);
            trackUserMap("user_setonce", properties);
        }
    }

    /**
     * Compares the yyyyMMdd day as an integer with the last stored day, so only a greater value
     * counts as new; the return value of Prefs.increment is copied into the profile.
     */
    private boolean isNewActiveDay() {
        //通过当前时间判断是否是新的一天
        int today = Integer.parseInt(TimeSync.getInstance().format("yyyyMMdd"));

        if (today > Prefs.getInstance().getInt("first_every_day_" + appId, 0)) {
            Prefs.getInstance().putInt("first_every_day_" + appId, today);
            //累计天数 +1
            profile.activeDays = Prefs.increment("activite_days_" + appId, 1);
            return true;
        }

        return false;
    }

    private boolean isFirstStartApp() {
        boolean firstStartApp = Prefs.getInstance().getBoolean("first_start_app_" + appId);
        if (!firstStartApp) {
            Prefs.getInstance().putBoolean("first_start_app_" + appId, true);
            return true;
        }

        return false;
    }

    private static void requestAllFids() {
        // Holds the instances lock while each agent starts its fid check; the fid callbacks may
        // run later, outside this lock.
        synchronized (instances) {
            Iterator<DataAgent> it = instances.values().iterator();
            while (it.hasNext()) {
                it.next().requestFidAndRegister();
            }
        }
    }

    /**
     * Same fid check as the constructor, but every path also refreshes CallbackDispatcher before
     * initSession.
     */
    private void requestFidAndRegister() {
        String fid = Prefs.getInstance().getString("__fid_" + appId);
        // FID 为空
        if (StringUtil.isEmpty(fid)) {
            // 没有fid, 请求接口
            FidUtil.requestFid(appId, "FID IS NULL AND HTTP", new FidUtil.RequestCallback() {
                @Override
                public void onSuccess(String result) {
                    Logger.debug("FidUtil.requestFid setFid checkTime setReg onSucess: " + result);
                    refreshFidState();
                    initSession();
                    return;

                }

                @Override
                public void onError(String errMsg) {
                    Logger.debug("FidUtil.requestFid setFid checkTime setReg onError: " + errMsg);
                    refreshFidState();
                    initSession();
                    return;
                }
            });
        } else {
            Logger.debug("FidUtil.fid not null ");
            refreshFidState();
            initSession();
        }
    }

    /**
     * Drops the event when the agent is disabled, the name is empty, or the profile lists it in
     * disabledEvents. Otherwise the caller's properties are merged into a copy of the super
     * properties and the event is queued with addEvent; eventType is set and eventName is left
     * null.
     */
    public void trackEventInternal(String eventType, final JSONObject properties) {
        if (!isEnabled()) {
            Logger.debug("app enable:" + isEnabled());
            return;
        }

        if (StringUtil.isEmpty(eventType)) {
            Logger.debug("eventName is NULL");
            return;
        }
        if (profile.disabledEvents.contains(eventType)) {
            Logger.debug("disable event:" + eventType);
            return;
        }

        JSONObject mergedProperties = buildBaseProperties();

        try {
            if (null != properties) {
                JsonUtil.merge(properties, mergedProperties, TimeZone.getDefault());
            }
        } catch (Exception ex) {
            Logger.debug("mergeJSONObject" + ex.getMessage());
        }
        EventData data = new EventData();
        data.appId = appId;
        data.eventType = eventType;
        data.properties = mergedProperties;

        sendEvent(data);


    }

    /**
     * JSON that fails to parse is logged and sent as null properties rather than rejected.
     */
    public void trackUserJson(String userType, String json_string) {
        JSONObject obj = null;
        if (StringUtil.isNotEmpty(json_string)) {

            try {
                obj = new JSONObject(json_string);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        trackRaw(userType, obj);

    }

    public void trackUserMap(String userType, final Map<String, Object> properties) {
        JSONObject obj = null;
        // A null map is sent as null properties, not as an empty object.
        if (properties != null) {
            obj = new JSONObject(properties);
        }

        trackRaw(userType, obj);

    }

    /**
     * User operations skip both the disabledEvents filter and the super properties; the operation
     * name goes into eventName and the data is queued with addUserEvent.
     */
    public void trackRaw(String userType, final JSONObject properties) {
        if (!isEnabled()) {
            Logger.debug("app enable:" + isEnabled());
            return;
        }

        EventData data = new EventData();
        data.appId = appId;
        data.eventName = userType;
        data.properties = properties;
        sendPayload(data);
    }

    public void trackEventWithMap(String eventName, Map<String, Object> properties) {
        JSONObject properties_json = null;
        if (properties != null) {
            properties_json = new JSONObject(properties);
        }

        trackEventInternal(eventName, properties_json);
    }

    /**
     * The wrappers below fix the operation name; data is expected to be a JSON object string.
     */
    public void addUser(String data) {
        trackUserJson("user_add", data);
    }

    public void setUser(String data) {
        trackUserJson("user_set", data);
    }

    public void setUserOnce(String data) {
        trackUserJson("user_setonce", data);
    }

    public void setUserOnceMap(Map<String, Object> properties) {
        trackUserMap("user_setonce", properties);
    }


    /**
     * On a new thread, tracks eas_app_end with whole seconds since ActivityTracker.startTime,
     * flushes, then waits one second before calling endCallback, which is also called if the sleep
     * is interrupted.
     */
    public void trackAppEnd(final EndCallback endCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> playTime = new HashMap<>();
                long playSeconds = (SystemClock.elapsedRealtime() - ActivityTracker.startTime) / 1000;
                playTime.put("__play_time", playSeconds);
                trackEventWithMap("eas_app_end", playTime);
                EventSender.getInstance().flush(4);

                try {
                    Thread.sleep(1000);
                    if (endCallback != null) {
                        endCallback.onEnd();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    if (endCallback != null) {
                        endCallback.onEnd();
                    }
                }

            }
        }).start();
    }

    public static void setLogEnabled(boolean enabled) {
        Logger.setEnabled(enabled);
    }

    /**
     * Returns a new object on each call; a missing or unparseable stored string gives an empty
     * object.
     */
    public JSONObject getSuperProperties() {
        synchronized (lock) {
            JSONObject superProperties = new JSONObject();
            String superProperties_str = Prefs.getInstance().getString("__super_pros" + appId);
            if (superProperties_str != null) {
                try {
                    superProperties = new JSONObject(superProperties_str);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return superProperties;
        }
    }

    /**
     * False until initInstance finishes setup, and whenever profile.enabled is not 1.
     */
    boolean isEnabled() {
        return initialized && profile.enabled == 1;
    }

    private void refreshFidState() {
        CallbackDispatcher.refresh();
    }

    private void sendEvent(EventData data) {
        EventSender.getInstance().addEvent(data);
    }

    private void sendPayload(EventData data) {
        EventSender.getInstance().addUserEvent(data);
    }


}
