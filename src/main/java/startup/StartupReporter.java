/*
 * Builds one user_set event for an appId from the properties StartupProperties holds, and hands it
 * to EventSender's user queue.
 */
package startup;

import app.tracking.AppProfile;
import app.tracking.EventData;
import upload.EventSender;

public class StartupReporter {

    private final String appId;

    public StartupReporter(String appId) {
        this.appId = appId;
    }

    /**
     * Sends what StartupProperties loaded for the appId as user_set, unless its profile is
     * disabled.
     */
    public void report() {
        // Any value but 1 counts as disabled; RemoteConfig sets this from the server's enabled
        // field and uses 1 when that field is missing.
        if (AppProfile.getInstance(appId).enabled != 1) {
            return;
        }
        EventData data = new EventData();
        data.appId = appId;
        data.eventName = "user_set";
        synchronized (StartupProperties.loaded) {
            // Null when load has not run for this appId; the event then goes out with no
            // properties key.
            data.properties = StartupProperties.loaded.get(appId);
        }
        EventSender.getInstance().addUserEvent(data);
    }
}
