/*
 * A view whose confirm button verifies a package and then requests a recovery install on a
 * background thread. VerifyPackage reports progress and failure back through the ProgressListener
 * methods here, which post text to the message view. The worker thread and the failure path share
 * mFailed; once it is set, the install step is skipped. The path, parameter and delete flag must
 * be set before startUpgrade, which reads them.
 */
package com.zenvarel.vsota;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvarel.vsota.shared.VerifyPackage;
import com.zenvarel.vsota.update.OtaUpgradeUtils;

import java.io.File;

/**
 * The install dialog below Android R (layout install_ota): verifies the package, then installs it
 * through recovery. Failures are shown and go to the listener.
 */
public class InstallPackage extends LinearLayout implements VerifyPackage.ProgressListener {
    private String mPackagePath;
    private int mParameter;
    private boolean mDelPackage;
    /**
     * Reset at each start, set by failed(), and read by the worker thread right after
     * verification.
     */
    private volatile boolean mFailed;
    private TMSUpdateService.OnInstallFailedListener mListener;

    public InstallPackage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViewById(R.id.confirm_update).setOnClickListener(v -> startUpgrade());
    }

    public void setPackagePath(String path) {
        mPackagePath = path;
    }

    public void setParameter(int parameter) {
        mParameter = parameter;
    }

    /** Deletes the package when verifying or installing fails. */
    public void setDelParam(boolean delete) {
        mDelPackage = delete;
    }

    /** Button texts; a null one keeps the layout's. */
    public void setText(String update, String cancel) {
        if (update != null) ((Button) findViewById(R.id.confirm_update)).setText(update);
        if (cancel != null) ((Button) findViewById(R.id.confirm_cancel)).setText(cancel);
    }

    public void startUpgrade() {
        startUpgrade(null);
    }

    public void startUpgrade(TMSUpdateService.OnInstallFailedListener listener) {
        mListener = listener;
        mFailed = false;
        // mPackagePath must be set first, because new File(null) throws a NullPointerException.
        final File file = new File(mPackagePath);
        new Thread(() -> {
            new VerifyPackage(getContext()).verifyPackage(file, this);
            // verifyPackage blocks until it is done and reports failure through onVerifyFailed,
            // which sets mFailed before this check runs.
            if (mFailed) return;
            LogUtils.i("install " + file + ", parameter " + mParameter);
            // A successful request reboots into recovery; a false result goes through failed()
            // like a verify failure.
            if (!OtaUpgradeUtils.installPackage(getContext(), file)) failed("OTA package install failed");
        }).start();
    }

    private void failed(String msg) {
        mFailed = true;
        // The package is deleted only when setDelParam(true) was called, and before the message
        // shows.
        if (mDelPackage) new File(mPackagePath).delete();
        // failed() runs on the worker thread, so the view update and the listener call are posted
        // to the main thread.
        post(() -> {
            ((TextView) findViewById(R.id.message_txt)).setText(msg);
            // The listener gets null as its first argument, followed by the message.
            if (mListener != null) mListener.onError(null, msg);
        });
    }

    @Override
    public void onProgress(int progress) {
        // The number follows the verifying string directly; progress 40 shows that string followed
        // by "40%".
        post(() -> ((TextView) findViewById(R.id.message_txt))
                .setText(getContext().getString(R.string.verifying) + progress + "%"));
    }

    @Override
    public void onVerifyFailed(int errorCode, Object object) {
        failed("OTA package verify failed: " + errorCode);
    }

    @Override
    public void onCopyProgress(int progress) {
    }

    @Override
    public void onCopyFailed(int errorCode, Object object) {
    }
}
