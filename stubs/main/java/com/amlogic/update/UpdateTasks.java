/*
 * Stand-in for the SoC vendor's OTA library (com.amlogic.update), which no registry serves: a small
 * working replacement with only the members this app calls.
 */
package com.amlogic.update;

import android.content.Context;

/**
 * A task that runs off the main thread; getRunningStatus() is 1 while it runs.
 */
public abstract class UpdateTasks {
    protected final Context mContext;
    private volatile int mRunningStatus;
    private ResultListener mListener;

    public interface ResultListener {
        void onResult(int result);
    }

    protected UpdateTasks(Context context) {
        mContext = context;
    }

    /** Runs in the task's thread and returns the task's result code. */
    protected abstract int doTask();

    public int getRunningStatus() {
        return mRunningStatus;
    }

    public void setResultListener(ResultListener listener) {
        mListener = listener;
    }

    public void start() {
        mRunningStatus = 1;
        new Thread(() -> {
            int result = doTask();
            mRunningStatus = 0;
            if (mListener != null) mListener.onResult(result);
        }, getClass().getSimpleName()).start();
    }
}
