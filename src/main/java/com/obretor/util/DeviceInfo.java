/*
 * Returns the current wall-clock time in milliseconds; the context argument is not used.
 */
package com.obretor.util;

import android.content.Context;

public final class DeviceInfo {
    private DeviceInfo() {
    }

    public static long getCurrentTime(Context context) {
        return System.currentTimeMillis();
    }
}
