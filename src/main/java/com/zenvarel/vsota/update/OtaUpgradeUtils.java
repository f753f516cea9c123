/*
 * Wraps RecoverySystem.installPackage so callers get a boolean instead of an exception, with the
 * failure logged.
 */
package com.zenvarel.vsota.update;

import android.content.Context;
import android.os.RecoverySystem;

import com.zenvarel.vsota.LogUtils;

import java.io.File;

public class OtaUpgradeUtils {
    /** Reboots into recovery, which installs the package; false when that can't be asked. */
    public static boolean installPackage(Context context, File packageFile) {
        try {
            RecoverySystem.installPackage(context, packageFile);
            return true;
        } catch (Exception e) {
            LogUtils.e("install " + packageFile + " failed: " + e);
            return false;
        }
    }
}
