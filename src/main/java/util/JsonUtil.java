/*
 * Merges one JSONObject into another, key by key, turning Date values into text along the way.
 */
package util;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

public class JsonUtil {

    /**
     * Copies source's keys over target's; a Date value is written as text in timeZone.
     */
    public static void merge(JSONObject source, JSONObject target, TimeZone timeZone) throws JSONException {
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = source.get(key);
            if (value instanceof Date) {
                // A new format object for each Date. For example, 12:00 UTC written in a UTC+1
                // zone reads 13:00:00.000 after the date part.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
                format.setTimeZone(timeZone);
                value = format.format((Date) value);
            }
            // A key already in target is overwritten; a nested object replaces the old value whole
            // rather than being merged key by key.
            target.put(key, value);
        }
    }
}
