/*
 * Plain stand-in for the device's update_engine daemon, which Robolectric lacks (UpdateEngine's
 * constructor finds no service): a Robolectric shadow of android.os.UpdateEngine, listed in
 * robolectric.properties. applyPayload reads the payload at offset/size from the file url and
 * checks it against the FILE_HASH header; callbacks come asynchronously on the bound handler.
 */
package stubs;

import android.os.Handler;
import android.os.UpdateEngine;
import android.os.UpdateEngine.ErrorCodeConstants;
import android.os.UpdateEngine.UpdateStatusConstants;
import android.os.UpdateEngineCallback;
import android.util.Base64;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.security.MessageDigest;

@Implements(UpdateEngine.class)
public class ShadowUpdateEngine {
    private UpdateEngineCallback mCallback;
    private Handler mHandler;

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected boolean bind(UpdateEngineCallback callback, Handler handler) {
        mCallback = callback;
        mHandler = handler;
        return true;
    }

    @Implementation
    protected boolean unbind() {
        mCallback = null;
        return true;
    }

    @Implementation
    protected void resetStatus() {
        status(UpdateStatusConstants.IDLE, 0);
    }

    /**
     * Status goes straight from DOWNLOADING to UPDATED_NEED_REBOOT, without the VERIFYING and
     * FINALIZING that update_engine reports. Only file URLs open here, while update_engine also
     * downloads over HTTP.
     */
    @Implementation
    protected void applyPayload(String url, long offset, long size, String[] headerKeyValuePairs) {
        new Thread(() -> {
            int error = apply(url, offset, size, headerKeyValuePairs);
            if (error == ErrorCodeConstants.SUCCESS) {
                status(UpdateStatusConstants.UPDATED_NEED_REBOOT, 1);
            }
            UpdateEngineCallback callback = mCallback;
            if (callback != null) mHandler.post(() -> callback.onPayloadApplicationComplete(error));
        }, "update_engine").start();
    }

    private int apply(String url, long offset, long size, String[] headers) {
        byte[] payload = new byte[(int) size];
        try (RandomAccessFile file = new RandomAccessFile(new File(URI.create(url)), "r")) {
            file.seek(offset);
            for (int read = 0; read < size; ) {
                int n = file.read(payload, read, (int) Math.min(64 * 1024, size - read));
                if (n < 0) throw new IOException("payload ends at " + read);
                read += n;
                status(UpdateStatusConstants.DOWNLOADING, read / (float) size);
            }
            String hash = Base64.encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(payload), Base64.NO_WRAP);
            // Only FILE_HASH is checked, while update_engine also uses FILE_SIZE, METADATA_HASH
            // and METADATA_SIZE.
            for (String header : headers) {
                if (header.startsWith("FILE_HASH=") && !header.substring(10).equals(hash)) {
                    return ErrorCodeConstants.PAYLOAD_HASH_MISMATCH_ERROR;
                }
            }
            return ErrorCodeConstants.SUCCESS;
        } catch (Exception e) {
            return ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR;
        }
    }

    private void status(int status, float percent) {
        UpdateEngineCallback callback = mCallback;
        if (callback != null) mHandler.post(() -> callback.onStatusUpdate(status, percent));
    }
}
