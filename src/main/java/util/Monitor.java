/*
 * Listens for default-network changes for the whole process and keeps SdkConfig.networkStatus at 1
 * while a network is up and 0 after it is lost. On each new network it starts a background time
 * sync if TimeSync has not synced yet, then asks EventSender to flush with reason 5. get builds
 * the single instance from the application context; start registers it and, if the device is
 * already online, runs onAvailable at once.
 */
package util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import app.tracking.SdkConfig;
import upload.EventSender;

/**
 * The process's network monitor: whenever the network is there it syncs the time, if not yet
 * synced, and flushes pending events.
 */
public class Monitor extends ConnectivityManager.NetworkCallback {

    /**
     * Stays null while the system has no ConnectivityManager, so each get tries again.
     */
    private static Monitor instance;
    private final Context context;
    private final ConnectivityManager manager;

    private Monitor(Context context, ConnectivityManager manager) {
        this.context = context;
        this.manager = manager;
    }

    /**
     * Null when the system has no ConnectivityManager.
     */
    public static synchronized Monitor get(Context context) {
        if (instance == null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return null;
            }
            // The application context is kept, so an Activity passed to get isn't held by this
            // process-wide object.
            instance = new Monitor(context.getApplicationContext(), manager);
        }
        return instance;
    }

    public void start() {
        manager.registerDefaultNetworkCallback(this);
        // An existing connection is handled here as well, so onAvailable may run twice for one
        // network. Each step tolerates that: sync returns early once synced, and flushing an empty
        // queue does nothing.
        if (!DeviceUtil.isNetworkUnavailable(context)) {
            onAvailable(manager.getActiveNetwork());
        }
    }

    @Override
    public void onAvailable(Network network) {
        SdkConfig.getInstance().networkStatus = 1;
        if (!TimeSync.getInstance().synced) {
            // sync blocks on network I/O, so it gets its own thread. The unlocked check here can
            // let two threads start, but sync checks again under its lock.
            new Thread(() -> TimeSync.getInstance().sync()).start();
        }
        // flush returns at once and does the upload on its own thread.
        EventSender.getInstance().flush(5);
    }

    @Override
    public void onLost(Network network) {
        // Only the status changes; queued events wait for the next network.
        SdkConfig.getInstance().networkStatus = 0;
    }
}
