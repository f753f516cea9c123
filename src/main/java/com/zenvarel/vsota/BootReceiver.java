/*
 * Checks for an OTA update on receiving a broadcast, but only when the system property
 * ro.product.auto.otaservcie is true; the property defaults to false. It clears the stored
 * preferences first. It then starts AutoCheckService when an active network exists, otherwise
 * NetWorkChangeService.
 */
package com.zenvarel.vsota;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemProperties;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    public static final String TAG = "ota_auto_check";
    public static final String SOURCE_PAGE="source_page";
    /**
     * Holds the last context passed to checkOtaUpdate.
     */
    private static Context context;
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "receiver boot message.");
        boolean isCheck = SystemProperties.getBoolean("ro.product.auto.otaservcie",false);
        if(!isCheck) {
            if (ActionService.DEBUG)
                Log.d(TAG, "ro.product.auto.otaservcie disable.");
            return;
        }
        checkOtaUpdate(context, false);
    }

    /**
     * fromTms is passed unchanged to whichever service starts; the broadcast path passes false.
     */
    public static void checkOtaUpdate(Context ctx, boolean fromTms) {
        Log.i(TAG, "=========checkOtaUpdate=============");
        // Stored data is cleared before the network test, so both branches start without it.
        new PrefUtils(ctx).clearData();
        context=ctx;
        boolean isOnline = hasNetwork(context);
        Log.d(TAG, "hasNetwork ---> " + isOnline);
        if (isOnline) {
            AutoCheckService.start(ctx, fromTms);
        } else {
            NetWorkChangeService.start(ctx, fromTms);
        }
    }

    public static boolean hasNetwork(Context context) {
        // A null active network gives false, and any Throwable thrown while querying, such as a
        // missing permission, also counts as offline.
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null && info.isAvailable()) {
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }
}
