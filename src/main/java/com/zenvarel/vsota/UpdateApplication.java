/*
 * Keeps a static reference to the running Application and lazily builds one UpdateManager over the
 * system UpdateEngine, whose work runs on a dedicated HandlerThread named update_engine.
 */
package com.zenvarel.vsota;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.UpdateEngine;
import android.util.Log;

import com.zenvarel.vsota.extra.UpdateManager;

public class UpdateApplication extends Application {

    public static String TAG = "Update";
    public static UpdateApplication instance;
    private UpdateManager mUpdateManager;
    private Handler mWorkHandler;
    private HandlerThread mWorkingThread;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG,"APP:onCreate start");
        instance = this;
    }

    /**
     * synchronized so that concurrent first calls create only one manager and one thread; bind()
     * runs once, at creation.
     */
    public synchronized UpdateManager getUpdateManager() {
        if (mUpdateManager == null) {
            Log.d(TAG,"getUpdateManager instance");
            mWorkingThread = new HandlerThread("update_engine");
            mWorkingThread.start();
            mWorkHandler = new Handler(mWorkingThread.getLooper());

            mUpdateManager = new UpdateManager(new UpdateEngine(), mWorkHandler);
            mUpdateManager.bind();
        }

        return mUpdateManager;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.d(TAG,"APP:onTerminate");
        // mWorkingThread is set whenever mUpdateManager is, because getUpdateManager assigns both
        // together.
        if (mUpdateManager != null) {
            mWorkingThread.quitSafely();
            mUpdateManager.unbind();
        }
    }
}
