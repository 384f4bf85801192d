/*
 * Checks two JSON helpers: merge writes the source's keys over the target and keeps the target's
 * other keys, and the checker accepts string, number, object and Date values but refuses an empty
 * key or a plain Object.
 */
package app.tracking;

import util.JsonChecker;
import util.JsonUtil;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.*;

public class JsonRulesTest {

    @Test
    public void mergeCopiesOverTheTargetAndWritesDatesInTheZone() throws Exception {
        JSONObject target = new JSONObject().put("a", 0).put("b", 2);
        // Date(0) is midnight GMT, so in GMT+02:00 merge writes it as 02:00 on 1970-01-01.
        JsonUtil.merge(new JSONObject().put("a", 1).put("at", new Date(0)), target, TimeZone.getTimeZone("GMT+02:00"));
        assertEquals("{\"a\":1,\"b\":2,\"at\":\"1970-01-01 02:00:00.000\"}", target.toString());
    }

    @Test
    public void checkerRefusesEmptyKeysAndValuesJsonCannotHold() throws Exception {
        assertTrue(JsonChecker.isValid(new JSONObject().put("s", "v").put("n", 1).put("o", new JSONObject()).put("d", new Date())));
        assertFalse(JsonChecker.isValid(new JSONObject().put("", "v")));
        assertFalse(JsonChecker.isValid(new JSONObject().put("k", new Object())));
    }
}
