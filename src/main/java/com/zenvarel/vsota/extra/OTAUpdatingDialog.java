/*
 * Runs an OTA install in two phases: a worker started by readCfg copies the package to a fixed
 * path and reports through mHandler messages, then reads the config and hands it to the
 * UpdateManager. After that, the three manager callbacks registered in setListener drive the UI,
 * and each posts its view work onto the main looper. mStatus is shared across threads: the state
 * callback writes it, and both the worker and the progress runnable read it. setFilePath must be
 * called before onCreate runs, because onCreate uses filePath to choose between copying and just
 * showing the current updater state.
 */
package com.zenvarel.vsota.extra;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.UpdateEngine;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amlogic.update.util.MD5;
import com.zenvarel.vsota.R;
import com.zenvarel.vsota.TMSUpdateService;
import com.zenvarel.vsota.UpdateApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.concurrent.Executors;

/**
 * Copies the OTA package at filePath to /data/ota_package/update.zip, applies it through the
 * UpdateManager, shows progress and reboots once the updater needs a slot switch or a reboot.
 * When a failure listener is given, the retry and cancel buttons stay hidden and failures are
 * reported to the listener instead.
 */
public class OTAUpdatingDialog extends Dialog {

    public static final String TAG = "UpdatingDialog";
    /**
     * Largest byte count asked of one transferFrom call, so copying sends one MSG_COPYING per
     * chunk of at most 1024 bytes.
     */
    private static final int FILE_COPY_BUFFER_SIZE = 1024;
    private static final int MSG_COPYING = 3;
    private static final int MSG_PREPARE = 4;
    private static final int MSG_ERR = 5;
    private static final int MSG_SUCC = 6;
    private static final int MSG_INIT = 7;
    /**
     * Milliseconds between a slot-switch or reboot-required state and the MSG_SUCC reboot check.
     */
    private static final int REBOOT_WAIT = 5000;
    /**
     * Milliseconds after a failed payload application before MSG_INIT resets the manager.
     */
    private static final int RESET_TIME = 10000;
    private Context mAttachActivity;
    private TextView mRunningStatus;
    private TextView output_history;
    /**
     * History of earlier status lines shown in output_history, separated by newlines; the retry
     * button replaces it with a fresh builder.
     */
    private StringBuilder stringBuilder;
    private String copying;
    /**
     * Last updater state reported by the state callback, written on the callback's thread and read
     * by the copy worker and the progress runnable.
     */
    private int mStatus;

    private UpdateManager mUpdateManager;
    /**
     * Highest whole percent shown so far; applyUpdate resets it to 0 so the bar can start again.
     */
    private int mProgress;

    private ProgressBar mVerifyProgressBar;
    private TextView tv_progress_value;
    private View action_button_group;
    private Button btn_retry, btn_cancel;
    private String filePath;
    /**
     * When set, failures go to this listener and the retry and cancel buttons are hidden.
     */
    private TMSUpdateService.OnInstallFailedListener listener;

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public OTAUpdatingDialog(Context context, int theme) {
        super(context, theme);
        mAttachActivity = context;
    }

    public OTAUpdatingDialog(Context context, TMSUpdateService.OnInstallFailedListener listener) {
        super(context, R.style.Theme_dialog);
        this.listener = listener;
        mAttachActivity = context;
    }

    /**
     * Without a listener this does nothing; with one, onError runs on the main looper even when
     * called from the copy worker.
     */
    private void postFailed(final String message) {
        if (listener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(OTAUpdatingDialog.this, message);
                }
            });
        }
    }

    /**
     * The history view shows only lines from before msg, so it lags one step: after "A" then "B",
     * the status field shows B and the history shows A. Empty messages replace the status field
     * but are not recorded.
     */
    private void appendRunningStatus(String msg) {
        mRunningStatus.setText(msg);
        if (stringBuilder.length() > 0) {
            output_history.setText(stringBuilder.toString());
            output_history.setVisibility(View.VISIBLE);
        } else {
            output_history.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(msg)) {
            if (stringBuilder.length() > 0) {
                stringBuilder.append("\n");
            }
            stringBuilder.append(msg);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_install_ota_package);

        stringBuilder = new StringBuilder();
        copying = getContext().getString(R.string.start_copy);
        mUpdateManager = UpdateApplication.instance.getUpdateManager();
        mRunningStatus = findViewById(R.id.output_field);
        tv_progress_value = findViewById(R.id.tv_progress_value);
        output_history = findViewById(R.id.output_history);
        btn_retry = findViewById(R.id.btn_retry);
        btn_cancel = findViewById(R.id.btn_cancel);
        if (listener != null) {
            btn_retry.setVisibility(View.GONE);
            btn_cancel.setVisibility(View.GONE);
        }
        action_button_group = findViewById(R.id.action_button_group);

        setListener();
        mVerifyProgressBar = findViewById(R.id.verify_progress);
        // With no package path the dialog only reflects the manager's current state, for example
        // an update already in progress.
        if (filePath == null) {
            onUpdaterStateChange(mUpdateManager.getUpdaterState());
        } else {
            mVerifyProgressBar.setIndeterminate(true);
            appendRunningStatus(getContext().getString(R.string.prepare));
            readCfg();
        }
    }

    private void readCfg() {
        // Each call, including each retry, creates a new single-thread executor, so file I/O and
        // the apply request stay off the main thread.
        Executors.newSingleThreadExecutor().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "filePath= " + filePath);
                    mHandler.obtainMessage(MSG_PREPARE,
                            getContext().getString(R.string.prepare_copy)).sendToTarget();
                    File srcFile = new File(filePath);
                    File destFile = new File("/data/ota_package/update.zip");
                    // The copy is skipped only when a destination file already exists and
                    // checkMd5Files returns true for the pair.
                    if (destFile.exists()) {
                        mHandler.obtainMessage(MSG_PREPARE,
                                getContext().getString(R.string.check_src_dest)).sendToTarget();
                        if (!MD5.checkMd5Files(srcFile, destFile)) {
                            if (!doCopyFile()) {
                                postFailed("File copy error, please check the device free space!");
                                return;
                            }
                        } else {
                            mHandler.obtainMessage(MSG_PREPARE,
                                    getContext().getString(R.string.target_files_has_copied)).sendToTarget();
                        }
                    } else {
                        if (!doCopyFile()) {
                            postFailed("File copy error, please check the device free space!");
                            return;
                        }
                    }

                    // mStatus is written by the state callback. These states abort here before
                    // resetting and applying, so a run already in progress is not restarted.
                    if (mStatus == UpdaterState.RUNNING ||
                            mStatus == UpdaterState.SLOT_SWITCH_REQUIRED ||
                            mStatus == UpdaterState.REBOOT_REQUIRED) {
                        postFailed("Running_Error: status= " + mStatus);
                        return;
                    }
                    // The config is read from the source path even though the engine works on the
                    // copied file.
                    currentConfig = UpdateConfig.readDefCfg(filePath);
                    applyUpdate(currentConfig);
                } catch (Exception e) {
                    e.printStackTrace();
                    postFailed("Running_Error: " + e.getMessage());
                    currentConfig = null;
                    // MSG_ERR shows the retry buttons and then queues a manager reset.
                    mHandler.sendEmptyMessage(MSG_ERR);
                }
            }
        });
    }

    /**
     * Turns copy exceptions into a false return; on failure it also reports through a status line
     * and makes the dialog cancelable with the retry buttons shown.
     */
    private boolean doCopyFile() {
        boolean success = false;
        try {
            copyFile(filePath, "/data/ota_package/update.zip");
            mHandler.obtainMessage(MSG_PREPARE, getContext().getString(R.string.install_ota_output_copy_ok)).sendToTarget();
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
            mHandler.obtainMessage(MSG_PREPARE,
                    getContext().getString(R.string.install_ota_output_copy_failed)).sendToTarget();
            mHandler.post(() -> setDialogCancelable(true, true));
        }
        return success;
    }

    /**
     * Any existing target is deleted first, so an interrupted earlier copy never leaves old bytes
     * past the new end. Progress goes to mHandler as MSG_COPYING percentages.
     */
    public void copyFile(String fileFromPath, String fileToPath) throws Exception {
        FileInputStream fi = null;
        FileOutputStream fo = null;
        FileChannel in = null;
        FileChannel out = null;
        Log.d(TAG, "copyFile from " + fileFromPath + " to " + fileToPath);
        try {
            File outFile = new File(fileToPath);
            if (outFile.exists()) {
                outFile.delete();
            }
            // The file is created and made world-readable and world-writable before the stream
            // opens, so the permissions apply to the copy.
            outFile.createNewFile();
            outFile.setReadable(true, false);
            outFile.setWritable(true, false);
            fi = new FileInputStream(new File(fileFromPath));
            in = fi.getChannel();//得到对应的文件通道
            fo = new FileOutputStream(new File(fileToPath));
            out = fo.getChannel();//得到对应的文件通道
            long size = in.size();
            long pos = 0;
            long count;
            // arg1 -1 tells the handler to refresh the history view before any percentage arrives.
            mHandler.obtainMessage(MSG_COPYING, -1, -1).sendToTarget();
            while (pos < size) {
                // Each chunk is the smaller of 1024 and the bytes left; a 2500-byte file asks for
                // 1024, 1024, then 452.
                count = size - pos > FILE_COPY_BUFFER_SIZE ? FILE_COPY_BUFFER_SIZE : size - pos;
                // pos advances by the bytes actually transferred, so a short transfer is simply
                // continued on the next pass.
                pos += out.transferFrom(in, pos, count);
                // For the 2500-byte example the percentages are 1024/2500 giving 40, then
                // 2048/2500 giving 81, then 100.
                double value = (float) pos / (float) size;
                int progress = (int) (value * 100);
                mHandler.obtainMessage(MSG_COPYING, progress, -1).sendToTarget();
            }
        } finally {
            try {
                fi.close();
                fo.close();
                in.close();
                out.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Config last read by the worker; cleared when the worker fails.
     */
    private UpdateConfig currentConfig;

    private void applyUpdate(final UpdateConfig updateConfig)
            throws UpdaterState.InvalidTransitionException {
        // Resetting first clears any earlier engine session before the new apply; the reset can
        // throw InvalidTransitionException to the worker's catch.
        mUpdateManager.resetUpdate();
        mProgress = 0;
        mUpdateManager.applyUpdate(mAttachActivity, updateConfig);
    }

    private void setListener() {
        btn_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry starts a new history, shows the preparing line, and reruns the whole copy
                // and apply path.
                if (OTAUpdatingDialog.this.stringBuilder != null && OTAUpdatingDialog.this.stringBuilder.length() > 0) {
                    OTAUpdatingDialog.this.stringBuilder = new StringBuilder();
                }
                appendRunningStatus(getContext().getString(R.string.prepare));
                mVerifyProgressBar.setIndeterminate(true);
                readCfg();
                action_button_group.setVisibility(View.GONE);
                setDialogCancelable(false, false);
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Until a failure path calls setDialogCancelable(true, ...), neither the back key nor an
        // outside touch can close the dialog.
        setCanceledOnTouchOutside(false);
        setDialogCancelable(false, false);

        // These callbacks can arrive off the main thread; each handler method posts its UI work to
        // mHandler.
        mUpdateManager.setOnStateChangeCallback(state -> onUpdaterStateChange(state));

        mUpdateManager.setOnEngineCompleteCallback(errorCode -> onEnginePayloadApplicationComplete(errorCode));

        mUpdateManager.setOnProgressUpdateCallback(progress -> onProgressUpdate(progress));

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing the callbacks on dismiss stops the manager from driving views of a
                // dialog that is no longer shown.
                mUpdateManager.setOnStateChangeCallback(null);
                mUpdateManager.setOnEngineCompleteCallback(null);
                mUpdateManager.setOnProgressUpdateCallback(null);
            }
        });
    }

    /**
     * needRetry shows the button group and gives focus to retry. It also stops the indeterminate
     * animation, so a failed step does not appear to still be working.
     */
    private void setDialogCancelable(boolean cancelable, boolean needRetry) {
        setCancelable(cancelable);
        action_button_group.setVisibility(needRetry ? View.VISIBLE : View.GONE);
        if (action_button_group.getVisibility() == View.VISIBLE) {
            btn_retry.requestFocus();
        }
        if (needRetry) {
            mVerifyProgressBar.setIndeterminate(false);
        }
    }

    private void onUpdaterStateChange(final int state) {
        Log.i(TAG, "UpdaterStateChange state=" + UpdaterState.getStateText(state));
        // mStatus is set at once on the calling thread, before the UI runnable runs, so the
        // worker's status check sees the newest state.
        mStatus = state;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The bar returns to indeterminate only when it is INVISIBLE; a visible bar keeps
                // its current mode.
                if (state == UpdaterState.RUNNING) {
                    if (mVerifyProgressBar.getVisibility() == View.INVISIBLE) {
                        mVerifyProgressBar.setIndeterminate(true);
                    }
                }
                String rebootCmd = mAttachActivity.getResources().getString(R.string.reboot_cmd);
                // Once the status field shows reboot_cmd, no later state changes the UI.
                if (!mRunningStatus.getText().equals(rebootCmd)) {
                    if (state == UpdaterState.PAUSED ||
                            state == UpdaterState.ERROR ||
                            state == UpdaterState.IDLE) {
                        // Of these states, only ERROR produces output, and it is treated as a
                        // failure.
                        if (state == UpdaterState.ERROR) {
                            postFailed("Wrong OTA package file.");
                            mHandler.sendEmptyMessage(MSG_ERR);
                        }
                    } else {
                        Log.d(TAG, "adjust ui");
                        // These states delete the copied package and schedule the reboot check.
                        // Removing pending MSG_SUCC first keeps repeated states from queueing more
                        // than one.
                        if (state == UpdaterState.SLOT_SWITCH_REQUIRED ||
                                state == UpdaterState.REBOOT_REQUIRED) {
                            Log.d(TAG, "rebootCmd" + rebootCmd + " " + mRunningStatus.getText());
                            if (!mRunningStatus.getText().equals(rebootCmd)) {
                                appendRunningStatus(mAttachActivity.getResources()
                                        .getString(R.string.reboot_cmd_prepare));
                                File otaUpdate = new File("/data/ota_package/update.zip");
                                if (otaUpdate.exists()) {
                                    boolean deleted = otaUpdate.delete();
                                    Log.d(TAG, "Del update.zip -----> " + deleted);
                                }
                                mHandler.removeMessages(MSG_SUCC);
                                mHandler.sendEmptyMessageDelayed(MSG_SUCC, REBOOT_WAIT);
                            }
                        } else {
                            setUiUpdaterState(state);
                        }
                    }
                }
            }
        });
    }

    /**
     * The line is the running_pre string followed by the state name from getStateText, and it is
     * added to the history like any other status.
     */
    private void setUiUpdaterState(final int state) {
        String updaterState = mAttachActivity.getResources().getString(R.string.running_pre)
                + UpdaterState.getStateText(state);
        Log.d(TAG, "setUiUpdaterState--->" + updaterState + "/" + state);
        appendRunningStatus(updaterState);
    }

    /**
     * Logs the outcome, shows it on the main looper, and on any non-success code schedules a
     * manager reset after RESET_TIME.
     */
    private void onEnginePayloadApplicationComplete(final int errorCode) {
        final String completionState;
        if (UpdateEngineErrorCodes.isUpdateSucceeded(errorCode)) {
            completionState = "SUCCESS";
        } else {
            completionState = "FAILURE";
        }
        Log.i(TAG, "PayloadApplicationCompleted - "
                + "errorCode=" + UpdateEngineErrorCodes.getCodeName(errorCode) + "/" + errorCode
                + " " + completionState);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setUiEngineErrorCode(errorCode);
            }
        });
        // This check compares against the SUCCESS constant, while the UI path uses
        // isUpdateSucceeded to decide what counts as success.
        if (errorCode != UpdateEngine.ErrorCodeConstants.SUCCESS) {
            mHandler.sendEmptyMessageDelayed(MSG_INIT, RESET_TIME);
        }
    }

    /**
     * The error line is error_failed, a colon, the code name, then error_suffix. The listener gets
     * the numeric code, for example "Update error(code: 7)" for code 7.
     */
    private void setUiEngineErrorCode(final int errorCode) {
        Log.d(TAG, "setUiEngineErrorCode, errorCode= " + errorCode);
        String errText = UpdateEngineErrorCodes.getCodeName(errorCode);
        String errPref = mAttachActivity.getResources().getString(R.string.error_failed);
        String errSuffix = mAttachActivity.getResources().getString(R.string.error_suffix);
        // A successful code produces no error output or retry button.
        if (UpdateEngineErrorCodes.isUpdateSucceeded(errorCode)) {
        } else {
            setDialogCancelable(true, true);
            Log.d(TAG, "setUiEngineErrorCode" + errorCode);
            appendRunningStatus(errPref + ":" + errText + errSuffix);
            postFailed("Update error(code: " + errorCode + ")");
        }
    }

    /**
     * Values above 1 are ignored. Progress is shown only while RUNNING and never decreases. For
     * example, 0.237 displays 23% unless 23 or more is already shown.
     */
    private void onProgressUpdate(final double progress) {
        if (progress <= 1) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (OTAUpdatingDialog.this.mStatus == UpdaterState.RUNNING) {
                        // While nothing is shown yet, a first value that rounds down to exactly 1%
                        // is skipped; 0.015 gives 1 and is dropped.
                        if ((mProgress == 0) && ((int) (progress * 100)) == 1) {
                            return;
                        }
                        // The first positive value switches the bar from spinning to a determinate
                        // percentage.
                        if (progress > 0 && mVerifyProgressBar.isIndeterminate()) {
                            mVerifyProgressBar.setIndeterminate(false);
                        }
                        if ((int) (progress * 100) > mProgress) {
                            mProgress = (int) (progress * 100);
                        }
                        mVerifyProgressBar.setProgress(mProgress);
                        tv_progress_value.setText(mProgress + "%");
                    }
                }
            });
        }
    }

    /**
     * Bound to the main looper, so every case here and every runnable posted to it can touch
     * views.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        // Starts at -10, a value no MSG_COPYING message carries, so the first message always
        // passes the duplicate check.
        private int lastProgress = -10;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PREPARE:
                    appendRunningStatus((String) msg.obj);
                    break;
                case MSG_COPYING:
                    int arg1 = msg.arg1;
                    // Repeated percentages, which are common with 1024-byte chunks, are dropped so
                    // each value updates the UI once.
                    if (lastProgress != arg1) {
                        // Only the 100% line is recorded in the history; intermediate percentages
                        // overwrite the status field alone.
                        if (arg1 >= 100) {
                            appendRunningStatus(OTAUpdatingDialog.this.copying + arg1 + "%");
                        } else if (arg1 == -1) {
                            output_history.setText(OTAUpdatingDialog.this.stringBuilder.toString());
                        } else {
                            OTAUpdatingDialog.this.mRunningStatus.setText(OTAUpdatingDialog.this.copying + arg1 + "%");
                        }
                        lastProgress = arg1;
                    }
                    break;
                case MSG_SUCC:
                    String rebootCmdPrepare = mAttachActivity.getResources().getString(R.string.reboot_cmd_prepare);
                    // The reboot goes ahead only if the status field still shows
                    // reboot_cmd_prepare after REBOOT_WAIT, so any newer status line set in that
                    // time stops it.
                    if (mRunningStatus.getText().equals(rebootCmdPrepare)) {
                        appendRunningStatus(mAttachActivity.getResources()
                                .getString(R.string.install_ota_output_restart));
                        // The restart message stays on screen for one second before the reboot
                        // request.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                PowerManager pm = (PowerManager) mAttachActivity.getSystemService(Context.POWER_SERVICE);
                                pm.reboot("");
                            }
                        }, 1000);
                    }
                    break;
                case MSG_ERR:
                    // The dialog becomes cancelable, the retry buttons appear, the error_ver line
                    // is shown, and a reset is queued.
                    setDialogCancelable(true, true);
                    appendRunningStatus(mAttachActivity.getResources().getString(R.string.error_ver));
                    mHandler.sendEmptyMessage(MSG_INIT);
                    break;
                case MSG_INIT:
                    try {
                        // Reset failures are ignored, so a manager that cannot reset from its
                        // current state leaves the dialog as it is.
                        mUpdateManager.resetUpdate();
                    } catch (Exception ignored) {
                    }
                    break;
            }
        }
    };
}
