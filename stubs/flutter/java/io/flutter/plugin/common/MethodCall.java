/*
 * Stand-in for the Flutter engine's plug-in API (the engine is a host program, not to be had
 * here): only the members that reportplugin.ReportPlugin calls.
 */
package io.flutter.plugin.common;

public class MethodCall {

    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
