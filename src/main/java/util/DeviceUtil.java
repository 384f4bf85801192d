/*
 * Static helpers that read device, app and network facts from the Android framework: model, OS
 * release, data-partition size, locale, screen size and class, manifest meta-data and
 * connectivity. A package lookup that fails falls back to an empty string or an empty Bundle
 * instead of throwing.
 */
package util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;

import java.util.Locale;

public class DeviceUtil {

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getDeviceInfo() {
        // For example, a device whose release string is 13 gives Android 13.
        return "Android " + Build.VERSION.RELEASE;
    }

    public static String getDiskSize() {
        // The total size of the partition holding the data directory, not its free space, as a
        // decimal string of bytes.
        return String.valueOf(new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes());
    }

    /**
     * A language tag such as en-US.
     */
    public static String getLanguage() {
        return Locale.getDefault().toLanguageTag();
    }

    public static boolean isPad(Context context) {
        // Masking keeps only the size class. LARGE and XLARGE count as a pad; SMALL, NORMAL and
        // UNDEFINED don't.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private static Bundle getMetaData(Context context) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // Missing meta-data becomes an empty Bundle, so the getters below never call into
            // null.
            return metaData == null ? new Bundle() : metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }

    public static String getMetaString(Context context, String key) {
        // Bundle.getString gives null when the key is absent or holds another type.
        return getMetaData(context).getString(key);
    }

    public static boolean getMetaBoolean(Context context, String key) {
        // Bundle.getBoolean gives false when the key is absent or holds another type.
        return getMetaData(context).getBoolean(key);
    }

    /**
     * Element 0 is the height and element 1 the width, in pixels.
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.heightPixels, metrics.widthPixels};
    }

    public static boolean isNetworkUnavailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager counts as no network, just like having no active network or an active
        // one that isn't connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info == null || !info.isConnected();
    }
}
