/*
 * Shows a progress screen while a package file is checked on a worker thread, and passes the file
 * to OtaUpgradeUtils.installPackage once progress reaches 100. Callers start it through enter,
 * which puts a message id and a path into extras; onCreate reads them and finishes early if the
 * file is absent. Listener callbacks are turned into messages on mHandler, and failures are
 * broadcast as ACTION_VERIFY_RESULT tagged with the message id.
 */
package com.zenvarel.vsota.shared;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvarel.vsota.LogUtils;
import com.zenvarel.vsota.R;
import com.zenvarel.vsota.update.OtaUpgradeUtils;

import java.io.File;

public class VerifyPackageActivity extends Activity implements VerifyPackage.ProgressListener {
    public static final int VERIFY_SUCCESS_PROGRESS = 10001;
    public static final int VERIFY_FAILED = 10002;
    public static final String ACTION_VERIFY_RESULT = "com.vstong.action.ACTION_VERIFY_RESULT";
    private String packagePath;
    private String messageId;
    private TextView textView1;
    private ProgressBar pb;
    /**
     * Built with the no-argument Handler constructor while the activity is constructed on the main
     * thread, so handleMessage runs there and may touch pb and textView1 even when the sender is
     * the worker thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case VERIFY_SUCCESS_PROGRESS: {
                    // arg1 is the percentage given to onProgress; any value other than exactly 100
                    // only moves the bar.
                    pb.setProgress(msg.arg1);
                    // Verification finished, start the installation
                    if (msg.arg1 == 100) {
                        OtaUpgradeUtils.installPackage(VerifyPackageActivity.this, new File(packagePath));
                    }
                    break;
                }
                case VERIFY_FAILED: {
                    textView1.setText(getResources().getText(R.string.package_verify_failed));
                    // The failure text stays on screen for 3000 ms before the activity closes
                    // itself.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 3000);
                    break;
                }
            }
        }
    };

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a service or receiver context start it; the extra keys must
     * match those read in onCreate.
     */
    public static void enter(Context context, String messageId, String filePath) {
        Intent intent = new Intent(context, VerifyPackageActivity.class);
        intent.putExtra("extra_message_id", messageId);
        intent.putExtra("path", filePath);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onProgress(int progress) {
        // Runs on the verification thread, so the value is posted to mHandler instead of being
        // applied to pb here.
        Message msg = new Message();
        msg.what = VERIFY_SUCCESS_PROGRESS;
        msg.arg1 = progress;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onVerifyFailed(int errorCode, Object object) {
        // The error code is broadcast and the package deleted before the screen is updated; the
        // object argument is not used.
        sendData("OTA package verify failed: " + errorCode);
        deleteFile(new File(packagePath));
        Message msg = new Message();
        msg.what = VERIFY_FAILED;
        mHandler.sendMessage(msg);
    }

    private void deleteFile(File file) {
        try {
                LogUtils.i("delete file : " + file.getAbsolutePath());
                // The boolean result of delete is ignored, so a file that stays in place leaves
                // only the log line above.
                file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copy callbacks of the listener interface are not used by this screen.
     */
    @Override
    public void onCopyProgress(int progress) {
    }

    @Override
    public void onCopyFailed(int errorCode, Object object) {
    }

    private void sendData(String msg) {
        LogUtils.i("send data => " + msg);
        Intent intent = new Intent(ACTION_VERIFY_RESULT);
        intent.putExtra("extra_data", msg);
        // Lets receivers match the result to their request; messageId is null when the launching
        // intent had no such extra.
        intent.putExtra("extra_message_id", messageId);
        VerifyPackageActivity.this.sendBroadcast(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reboot_layout);
        packagePath = getIntent().getStringExtra("path");
        messageId = getIntent().getStringExtra("extra_message_id");
        if (packagePath == null || "".equals(packagePath)) {
            // A missing or empty path extra falls back to this fixed location.
            packagePath = "data/ota_package/update.zip";
        }
        File packageFile = new File(packagePath);
        if (!packageFile.exists()) {
            Log.d("OTA", packagePath + " is not exists");
            // The requester still gets a broadcast even though no screen is shown.
            sendData(packagePath + " is not exists");
            finish();
            return;
        }

        initView();
        // Verification stays off the main thread; VerifyPackage reports back through the listener
        // methods above.
        new Thread() {
            public void run() {
                super.run();
                VerifyPackage verifyPackage = new VerifyPackage(VerifyPackageActivity.this);
                verifyPackage.verifyPackage(new File(packagePath),  VerifyPackageActivity.this);
            }
        }.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys are blocked while a remote request is being handled
        if (!TextUtils.isEmpty(messageId))
            return true;
        // Without a message id, keys behave normally, so back can close the screen.
        return super.onKeyDown(keyCode, event);
    }

    private void initView() {
        pb = findViewById(R.id.progressBar1);
        textView1 = findViewById(R.id.textView1);
    }
}
