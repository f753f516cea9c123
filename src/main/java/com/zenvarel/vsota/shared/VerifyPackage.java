/*
 * Runs RecoverySystem.verifyPackage on a file and turns any exception into onVerifyFailed, with
 * code 1 and the exception. Success means the progress reports ran without a failure call.
 */
package com.zenvarel.vsota.shared;

import android.content.Context;
import android.os.RecoverySystem;

import com.zenvarel.vsota.LogUtils;

import java.io.File;

/**
 * Verifies an OTA package's signature against the device's certificates.
 */
public class VerifyPackage {
    private static final int ERROR_VERIFY = 1;

    public interface ProgressListener {
        void onProgress(int progress);

        void onVerifyFailed(int errorCode, Object object);

        void onCopyProgress(int progress);

        void onCopyFailed(int errorCode, Object object);
    }

    /**
     * The context is not kept.
     */
    public VerifyPackage(Context context) {
    }

    /** Reports progress up to 100 while reading, or the failure. Blocks; call it off the main thread. */
    public void verifyPackage(File packageFile, ProgressListener listener) {
        try {
            // The null certificate file makes RecoverySystem use the device's default
            // certificates.
            RecoverySystem.verifyPackage(packageFile, listener::onProgress, null);
        } catch (Exception e) {
            LogUtils.e("verify " + packageFile + " failed: " + e);
            listener.onVerifyFailed(ERROR_VERIFY, e);
        }
    }
}
