/*
 * Stand-in for the Flutter engine's plug-in API (the engine is a host program, not to be had
 * here): only the members that reportplugin.ReportPlugin calls.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each channel's handler; send is the engine's side, handing a call to that handler.
 */
public class BinaryMessenger {

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /**
     * A channel with no handler answers not implemented, as a missing plug-in does.
     */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        // Flutter sends codec-encoded ByteBuffers here; this stub passes the MethodCall object
        // itself, unencoded.
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
