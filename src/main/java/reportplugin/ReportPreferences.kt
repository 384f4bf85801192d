/*
 * Saves plugin string values in the private "report_plugin" SharedPreferences file, which is
 * opened on first use and reused afterward.
 */
package reportplugin

import android.content.Context
import android.content.SharedPreferences

object ReportPreferences {
    private var prefs: SharedPreferences? = null

    private fun getPrefs(context: Context): SharedPreferences {
        if (null == prefs) {
            prefs = context.getSharedPreferences("report_plugin", Context.MODE_PRIVATE)
        }
        return prefs as SharedPreferences
    }

    fun saveValue(ctx: Context, key: String, value: String){
        // apply writes asynchronously, so callers get no result or error.
        getPrefs(ctx).edit().putString(key, value).apply()
    }
}
