/*
 * Stand-in for the SoC vendor's OTA library (com.amlogic.update), which no registry serves: a small
 * working replacement with only the members this app calls.
 */
package com.amlogic.update;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.amlogic.update.util.MD5;
import com.amlogic.update.util.PrefUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the package that CheckUpdateTask found, checks its MD5 and records the file for
 * PrefUtil.getUpdatFile(), then tells the Notifier.
 */
public class DownloadUpdateTask extends UpdateTasks {
    private static final String TAG = "DownloadUpdateTask";
    private Callbacks mCallbacks;
    private Notifier mNotifier;

    /** What the download needs from the app. */
    public interface Callbacks {
        File getDownloadDir();
    }

    public DownloadUpdateTask(Context context) {
        super(context);
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    public void setNotify(Notifier notifier) {
        mNotifier = notifier;
    }

    @Override
    protected int doTask() {
        PrefUtil prefs = new PrefUtil(mContext);
        File dest = new File(mCallbacks.getDownloadDir(), "update.zip");
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(prefs.getUpdateUrl()).openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(30000);
            try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[64 * 1024];
                int len;
                while ((len = in.read(buffer)) != -1) out.write(buffer, 0, len);
            }
            String md5 = prefs.getMd5();
            if (!TextUtils.isEmpty(md5) && !MD5.checkMd5(md5, dest)) throw new Exception("md5 differs");
        } catch (Exception e) {
            Log.w(TAG, "download failed: " + e);
            dest.delete();
            mNotifier.Failednotify();
            return 0;
        } finally {
            if (con != null) con.disconnect();
        }
        prefs.setUpdatFile(dest.getAbsolutePath());
        mNotifier.Successnotify();
        return 1;
    }
}
