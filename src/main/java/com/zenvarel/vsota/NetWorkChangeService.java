/*
 * A sticky service that registers a connectivity receiver on its first start. On the first
 * broadcast that finds a network through BootReceiver.hasNetwork, it starts AutoCheckService and
 * stops itself, and onDestroy then unregisters the receiver. Later starts only update the TMS
 * flag, which the receiver reads when it fires.
 */
package com.zenvarel.vsota;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

/**
 * Waits for a network, then runs the update check and stops.
 */
public class NetWorkChangeService extends Service {
    private static final String EXTRA_FROM_TMS = "fromTms";
    private boolean mFromTms;
    private BroadcastReceiver mReceiver;

    public static void start(Context ctx, boolean fromTms) {
        ctx.startService(new Intent(ctx, NetWorkChangeService.class).putExtra(EXTRA_FROM_TMS, fromTms));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mFromTms = intent != null && intent.getBooleanExtra(EXTRA_FROM_TMS, false);
        // Registering only once keeps repeated starts from stacking receivers that would each
        // start a check.
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (BootReceiver.hasNetwork(context)) {
                        AutoCheckService.start(context, mFromTms);
                        // Stopping leads to onDestroy, which unregisters the receiver, so a later
                        // change cannot start a second check.
                        stopSelf();
                    }
                }
            };
            registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // If the system recreates the service it passes a null intent, and mFromTms becomes false.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
