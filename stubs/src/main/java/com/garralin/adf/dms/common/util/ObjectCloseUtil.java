package com.garralin.adf.dms.common.util;

/**
 * Stand-in for the platform's quiet close: nulls are skipped and close errors are ignored.
 */
public class ObjectCloseUtil {

    public static void close(AutoCloseable... objects) {
        if (objects == null) return;
        for (AutoCloseable object : objects) {
            if (object == null) continue;
            try {
                object.close();
            } catch (Exception ignored) {
                // closing is best effort
            }
        }
    }
}
