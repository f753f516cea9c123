/*
 * Platform helpers: a platform check that always reports false, and a routine that stores a
 * screen-upgrade flag and the current display rate in persistent system properties.
 */
package com.platform;

import android.content.Context;
import android.os.SystemProperties;

import com.zenvarel.app.DisplayPositionManager;

public class PlatformUtils {
    public static boolean isAllwinnerPlatform(){
        return false;
    }

    public static void setScreenUpdateScale(Context ctx){
        SystemProperties.set("persist.sys.preset_screen_upgrade", "true");
        DisplayPositionManager displayPositionManager = new DisplayPositionManager(ctx);
        // The rate is saved as its string form because system properties hold only strings.
        SystemProperties.set("persist.sys.preset_screen_upgrade.scale",
                String.valueOf(displayPositionManager.getCurrentRateValue()));
    }
}
