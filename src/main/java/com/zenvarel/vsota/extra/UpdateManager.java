/*
 * Wraps UpdateEngine. bind registers one callback that turns engine status and completion into
 * UpdaterState changes, progress reports and a completion callback. applyUpdate moves the state to
 * RUNNING and hands the PayloadSpec to the engine. Engine callbacks arrive on the handler given to
 * bind, while the setters may run on any thread, so the callback fields are volatile and each is
 * read once into a local before use.
 */
package com.zenvarel.vsota.extra;

import android.content.Context;
import android.os.Handler;
import android.os.UpdateEngine;
import android.os.UpdateEngineCallback;
import android.util.Log;

import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;

/**
 * Applies A/B payloads through update_engine and turns its status into UpdaterState, progress and
 * completion callbacks.
 */
public class UpdateManager {
    private static final String TAG = "UpdateManager";
    private final UpdateEngine mUpdateEngine;
    private final Handler mHandler;
    private final UpdaterState mUpdaterState = new UpdaterState(UpdaterState.IDLE);
    private volatile IntConsumer mOnStateChangeCallback;
    private volatile IntConsumer mOnEngineCompleteCallback;
    private volatile DoubleConsumer mOnProgressUpdateCallback;

    private final UpdateEngineCallback mEngineCallback = new UpdateEngineCallback() {
        @Override
        public void onStatusUpdate(int status, float percent) {
            // UPDATED_NEED_REBOOT moves the state to REBOOT_REQUIRED. The three working statuses
            // only report progress, and every other status is not passed on.
            if (status == UpdateEngine.UpdateStatusConstants.UPDATED_NEED_REBOOT) {
                setUpdaterStateQuietly(UpdaterState.REBOOT_REQUIRED);
            } else if (status == UpdateEngine.UpdateStatusConstants.DOWNLOADING
                    || status == UpdateEngine.UpdateStatusConstants.VERIFYING
                    || status == UpdateEngine.UpdateStatusConstants.FINALIZING) {
                // The field is read once so that a concurrent setter cannot null it between the
                // check and the call.
                DoubleConsumer callback = mOnProgressUpdateCallback;
                if (callback != null) callback.accept(percent);
            }
        }

        @Override
        public void onPayloadApplicationComplete(int errorCode) {
            // SUCCESS leaves the state unchanged. The completion callback receives every code,
            // failures included.
            if (errorCode == UpdateEngine.ErrorCodeConstants.UPDATED_BUT_NOT_ACTIVE) {
                setUpdaterStateQuietly(UpdaterState.SLOT_SWITCH_REQUIRED);
            } else if (errorCode != UpdateEngine.ErrorCodeConstants.SUCCESS) {
                setUpdaterStateQuietly(UpdaterState.ERROR);
            }
            IntConsumer callback = mOnEngineCompleteCallback;
            if (callback != null) callback.accept(errorCode);
        }
    };

    public UpdateManager(UpdateEngine updateEngine, Handler handler) {
        mUpdateEngine = updateEngine;
        mHandler = handler;
    }

    public void bind() {
        mUpdateEngine.bind(mEngineCallback, mHandler);
    }

    public void unbind() {
        mUpdateEngine.unbind();
    }

    public int getUpdaterState() {
        return mUpdaterState.get();
    }

    public void setOnStateChangeCallback(IntConsumer callback) {
        mOnStateChangeCallback = callback;
    }

    public void setOnEngineCompleteCallback(IntConsumer callback) {
        mOnEngineCompleteCallback = callback;
    }

    public void setOnProgressUpdateCallback(DoubleConsumer callback) {
        mOnProgressUpdateCallback = callback;
    }

    public void resetUpdate() throws UpdaterState.InvalidTransitionException {
        // IDLE is reachable from every state, so after the engine reset this step does not throw.
        mUpdateEngine.resetStatus();
        setUpdaterState(UpdaterState.IDLE);
    }

    public void applyUpdate(Context context, UpdateConfig config)
            throws UpdaterState.InvalidTransitionException {
        // From ERROR, SLOT_SWITCH_REQUIRED or REBOOT_REQUIRED this throws before the engine is
        // touched. When the state is already RUNNING, set returns false, no state callback fires,
        // and the payload is sent again.
        setUpdaterState(UpdaterState.RUNNING);
        PayloadSpec spec = config.getPayloadSpec();
        try {
            mUpdateEngine.applyPayload(spec.getUrl(), spec.getOffset(), spec.getSize(),
                    spec.getProperties().toArray(new String[0]));
        } catch (Exception e) {
            Log.e(TAG, "update_engine refused the payload", e);
            setUpdaterState(UpdaterState.ERROR);
        }
    }

    private void setUpdaterState(int state) throws UpdaterState.InvalidTransitionException {
        // Listeners hear only real changes, so setting the current state again is silent.
        if (mUpdaterState.set(state)) {
            IntConsumer callback = mOnStateChangeCallback;
            if (callback != null) callback.accept(state);
        }
    }

    /**
     * Engine callbacks cannot throw, so a rejected transition is logged as a warning and the state
     * stays as it was; for example, a REBOOT_REQUIRED status while IDLE is refused.
     */
    private void setUpdaterStateQuietly(int state) {
        try {
            setUpdaterState(state);
        } catch (UpdaterState.InvalidTransitionException e) {
            Log.w(TAG, e.getMessage());
        }
    }
}
