/*
 * Remembers whether this device's stored id is on SdkConfig's list of test device ids; EventSender
 * reads the flag for every batch it sends.
 */
package util;

import android.content.Context;

import app.tracking.SdkConfig;

import java.util.List;

public class TestDeviceStore {

    private static TestDeviceStore instance;
    /**
     * Volatile, so a load on one thread is seen by EventSender's upload threads.
     */
    private volatile boolean testDevice = false;

    public static synchronized TestDeviceStore getInstance() {
        if (instance == null) {
            instance = new TestDeviceStore();
        }
        return instance;
    }

    /**
     * Decides from the stored device id, which Prefs or DbCache holds from an earlier start.
     */
    public void load(Context context) {
        // Prefs is tried first, then DbCache.
        String deviceId = Prefs.getInstance().getString("__did");
        if (StringUtil.isEmpty(deviceId)) {
            deviceId = DbCache.get("__did");
        }
        List<String> ids = SdkConfig.getInstance().testDeviceIds;
        // A null list gives false, and the flag stays false until load runs; each load recomputes
        // it from the current list.
        testDevice = ids != null && ids.contains(deviceId);
    }

    public boolean isTestDevice() {
        return testDevice;
    }
}
