/*
 * Stand-in for the Flutter engine's plug-in API (the engine is a host program, not to be had
 * here): only the members that reportplugin.ReportPlugin calls.
 */
package io.flutter.embedding.engine.plugins.activity;

public interface ActivityAware {

    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
