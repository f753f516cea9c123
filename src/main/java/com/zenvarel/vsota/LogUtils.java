/*
 * Logs under the single tag OTA. Info and error always log; debug and verbose log only while
 * ActionService.DEBUG is true.
 */
package com.zenvarel.vsota;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "OTA";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void d(String msg) {
        if (ActionService.DEBUG) Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void v(String msg) {
        if (ActionService.DEBUG) Log.v(TAG, msg);
    }
}
