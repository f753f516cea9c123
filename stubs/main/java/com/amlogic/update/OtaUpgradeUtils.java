/*
 * Stand-in for the SoC vendor's OTA library (com.amlogic.update), which no registry serves: a small
 * working replacement with only the members this app calls.
 */
package com.amlogic.update;

import android.content.Context;

public class OtaUpgradeUtils {
    public OtaUpgradeUtils(Context context) {
    }

    /** Progress and failures of copying, verifying and installing a package. */
    public interface ProgressListener {
        void onProgress(int percent);

        void onVerifyFailed(int error, Object errorMsg);

        void onCopyProgress(int percent);

        void onCopyFailed(int error, Object errorMsg);

        void onStopProgress(int error);
    }
}
