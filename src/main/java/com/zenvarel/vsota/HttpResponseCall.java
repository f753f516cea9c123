/*
 * Posts HTTP outcomes to a listener on the main looper of the given context, so code on worker
 * threads can report success or failure without handling threads itself.
 */
package com.zenvarel.vsota;

import android.content.Context;
import android.os.Handler;

/**
 * Hands an HTTP result to the listener on the main thread.
 */
public class HttpResponseCall<T> {
    private final Handler mHandler;
    private final HttpUtils.HttpCallbackStringListener<T> mListener;

    /**
     * The listener parameter is raw-typed, so T is not checked against it; a null listener makes
     * both methods do nothing.
     */
    public HttpResponseCall(Context context, HttpUtils.HttpCallbackStringListener listener) {
        mHandler = new Handler(context.getMainLooper());
        mListener = listener;
    }

    public void doSuccess(final T data) {
        if (mListener != null) mHandler.post(() -> mListener.onFinish(data));
    }

    public void doFail(final Exception e) {
        if (mListener != null) mHandler.post(() -> mListener.onError(e));
    }
}
