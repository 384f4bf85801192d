/*
 * Stand-in for the Flutter engine's plug-in API (the engine is a host program, not to be had
 * here): only the members that reportplugin.ReportPlugin calls.
 */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {

    Activity getActivity();
}
