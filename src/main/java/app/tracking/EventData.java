/*
 * Plain holder for one queued event or user operation; the constructor stamps elapsedRealtime, the
 * TimeSync server offset, and sendMode 2 when TimeSync is synced, else 1.
 */
package app.tracking;

import android.os.SystemClock;

import util.TimeSync;

import org.json.JSONObject;

public class EventData {

    public String appId;
    public String eventName;
    public String eventType;
    public JSONObject properties;
    public long timestamp;
    public long serverTimeOffset;
    public int sendMode;
    public String sessionId;

    public EventData() {
        this.timestamp = SystemClock.elapsedRealtime();
        this.serverTimeOffset = TimeSync.getInstance().getServerTimeOffset();
        this.sendMode = TimeSync.getInstance().synced ? 2 : 1;
    }

}
