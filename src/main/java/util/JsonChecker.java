/*
 * Checks only a JSONObject's top-level keys and values; nested objects and arrays are accepted
 * without looking inside them.
 */
package util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;
import java.util.Iterator;

public class JsonChecker {

    /**
     * Keys must be non-empty and values of a type JSON holds (a Date is merged as text).
     */
    public static boolean isValid(JSONObject object) {
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.opt(key);
            // Any other type, such as a Character or a custom object, makes the whole object
            // invalid.
            boolean jsonType = value instanceof String || value instanceof Number || value instanceof Boolean
                    || value instanceof JSONObject || value instanceof JSONArray || value instanceof Date
                    || value == JSONObject.NULL;
            // Returns at the first bad entry; an object with no keys never enters the loop and is
            // valid.
            if (StringUtil.isEmpty(key) || !jsonType) {
                return false;
            }
        }
        return true;
    }
}
