/*
 * Measures the local clock's offset from NTP server time once per process and turns it into
 * server-time values. sync asks each configured server in turn with SdkConfig's timeout, keeps the
 * first offset that comes back, and then runs the listener; later calls return at once. Until a
 * sync succeeds the offset is 0, so every derived time equals local time.
 */
package util;

import android.os.SystemClock;

import app.tracking.SdkConfig;
import app.tracking.ServerUrls;
import log.Logger;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Server time from the first of ServerUrls.ntpServers that answers.
 */
public class TimeSync {

    private static TimeSync instance;
    /**
     * Public and volatile so Monitor can check it without the lock before starting a sync thread.
     */
    public volatile boolean synced = false;
    /**
     * Written under the sync lock and read without it by the getters below.
     */
    private volatile long clockOffset = 0;
    /**
     * Null means nothing runs after a successful sync.
     */
    private Runnable onSyncedListener;

    public static synchronized TimeSync getInstance() {
        if (instance == null) {
            instance = new TimeSync();
        }
        return instance;
    }

    public void setOnSyncedListener(Runnable listener) {
        this.onSyncedListener = listener;
    }

    /**
     * Blocks while it asks the servers in turn; the listener runs once one has answered.
     */
    public synchronized void sync() {
        // Checked under the lock, so callers that arrive after the first success return without
        // querying again.
        if (synced) {
            return;
        }
        NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(Duration.ofMillis(SdkConfig.timeoutMillis));
        for (String server : ServerUrls.ntpServers) {
            try {
                TimeInfo info = client.getTime(InetAddress.getByName(server));
                // computeDetails works out the offset from the reply's timestamps; getOffset is in
                // ms and positive when the server's clock is ahead.
                info.computeDetails();
                clockOffset = info.getOffset();
                synced = true;
                Logger.debug("[TimeSync] " + server + " offset " + clockOffset);
                // The first server that answers ends the loop; a failing server is logged and the
                // next one is tried.
                break;
            } catch (Exception e) {
                Logger.debug("[TimeSync] " + server + ": " + e);
            }
        }
        // Closed after the loop whether or not any server answered.
        client.close();
        // Runs on the syncing thread while the lock is held, and only on the call that succeeded.
        if (synced && onSyncedListener != null) {
            onSyncedListener.run();
        }
    }

    /**
     * Server time less the local clock, in ms.
     */
    public long getClockOffset() {
        return clockOffset;
    }

    /**
     * Added to an elapsedRealtime() value, gives server epoch ms.
     */
    public long getServerTimeOffset() {
        // For example, a wall clock of 1,000,000 ms, an offset of +500 and an elapsedRealtime of
        // 200,000 give 800,500; a stamp taken at elapsedRealtime 250,000 then maps to 1,050,500
        // server ms.
        return System.currentTimeMillis() + clockOffset - SystemClock.elapsedRealtime();
    }

    public String format(String pattern) {
        // Formats the current server time in the JVM's default zone, with the US locale so digits
        // and names don't change with the device language.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(System.currentTimeMillis() + clockOffset));
    }

    public static String getTimeZone() {
        // The default zone's ID, such as Europe/Oslo.
        return TimeZone.getDefault().getID();
    }
}
