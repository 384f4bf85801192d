/*
 * Makes a new random UUID string on each call, for use as a device id.
 */
package util;

import java.util.UUID;

public class IdGenerator {

    public static String createDeviceId() {
        return UUID.randomUUID().toString();
    }
}
