/*
 * Plain stand-in for the device framework's display class, which only the device's firmware
 * holds: it lets PlatformUtils run. This stand-in's screen is never scaled.
 */
package com.zenvarel.app;

import android.content.Context;

public class DisplayPositionManager {
    public DisplayPositionManager(Context context) {
    }

    /** The screen's scale rate in percent. */
    public int getCurrentRateValue() {
        return 100;
    }
}
