/*
 * Each call builds a new Handler bound to the main looper; none is cached.
 */
package com.zenvarel.vsota;

import android.os.Handler;
import android.os.Looper;

public class TaskUtils {
    // A handler on the main thread, for work that touches views.
    public static Handler handler() {
        return new Handler(Looper.getMainLooper());
    }
}
