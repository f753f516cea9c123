/*
 * Starts an update check. It stores whether the request came from the TMS as the force preference
 * and restarts the shared checking task if one exists. It then hands off to
 * BackgroundUpdateService with ACTION_AUTOCHECK and stops itself, keeping no state between starts.
 */
package com.zenvarel.vsota;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.amlogic.update.UpdateTasks;
import com.amlogic.update.util.PrefUtil;

/**
 * Runs the update check now through BackgroundUpdateService, which then checks every 30 minutes.
 */
public class AutoCheckService extends Service {
    private static final String EXTRA_FROM_TMS = "fromTms";

    public static void start(Context ctx, boolean fromTms) {
        ctx.startService(new Intent(ctx, AutoCheckService.class).putExtra(EXTRA_FROM_TMS, fromTms));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as a request not from the TMS.
        boolean fromTms = intent != null && intent.getBooleanExtra(EXTRA_FROM_TMS, false);
        // An update the TMS asked for installs without asking.
        new PrefUtil(this).setPrefsForce(String.valueOf(fromTms));
        UpdateTasks checking = BackgroundUpdateService.mCheckingTask;
        // A null task means none has been created yet, and a task whose running status is 1 is
        // left alone, so a check that is already running is not started a second time.
        if (checking != null && checking.getRunningStatus() != 1) {
            checking.start();
        }
        // Starts the timer where it does not run yet; its first check runs at once.
        startService(new Intent(this, BackgroundUpdateService.class)
                .setAction(BackgroundUpdateService.ACTION_AUTOCHECK));
        // Stopping by startId ends the service only if no later start has arrived since this one.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
