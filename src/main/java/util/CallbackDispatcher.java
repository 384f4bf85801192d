/*
 * Holds one EventCallback for the process and, on refresh, reads SdkConfig's regionCode to tell
 * the callback either the region or an error.
 */
package util;

import app.tracking.SdkConfig;
import callback.EventCallback;

public class CallbackDispatcher {

    /**
     * Volatile, so a callback set on one thread is seen by refresh on another; null makes refresh
     * do nothing.
     */
    private static volatile EventCallback eventCallback;

    public static void setEventCallback(EventCallback callback) {
        eventCallback = callback;
    }

    /**
     * Reports the known region to the callback, or an error when none is known.
     */
    public static void refresh() {
        // Read once into a local, so a concurrent setEventCallback can't swap the callback between
        // the null check and the call.
        EventCallback callback = eventCallback;
        if (callback == null) {
            return;
        }
        String region = SdkConfig.getInstance().regionCode;
        // An empty string counts as unknown, the same as null.
        if (StringUtil.isEmpty(region)) {
            callback.onError("region is NULL");
        } else {
            callback.onRegion(region);
        }
    }
}
