/*
 * Holds the app-wide debug flag that LogUtils reads before debug and verbose logging.
 */
package com.zenvarel.vsota;

public class ActionService {
    // Turns on the app's debug logging.
    public static final boolean DEBUG = true;
}
