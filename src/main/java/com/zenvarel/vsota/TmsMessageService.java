/*
 * Runs a service that puts itself in the foreground with a notification and, while it lives,
 * listens for the OTA version-check broadcast. onCreate shows the notification first and then
 * registers the receiver. The receiver passes each matching broadcast to
 * BootReceiver.checkOtaUpdate with true. onDestroy undoes both steps, using the shared receiver
 * field to know whether anything was registered.
 */
package com.zenvarel.vsota;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

public class TmsMessageService extends Service {
    private static final String TAG = "TmsMessageService";

    /**
     * Public so that senders and the intent filter below use the same action string.
     */
    public static final String ACTION_OTA_CHECK = "com.vstrong.action.OTA_VERSION_CHECK";

    private VersionCheckReceiver receiver;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "========onCreate=======");
        setForegroundService();
        registerMsgReceiver();
    }

    private void setForegroundService() {
        //启动前台服务
        Notification.Builder builder;
        // Below Android O, notifications need no channel, so the builder is used as is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this)
                    .setContentTitle("v2 New Message")
                    .setContentText("v2 You've received new messages.")
                    .setSmallIcon(R.mipmap.ic_launcher);
        } else {
            String CHANNEL_ONE_ID = "v2_channel_01";
            builder = new Notification.Builder(this)
                    .setContentTitle("v2 New Message")
                    .setContentText("v2 You've received new messages.")
                    .setSmallIcon(R.mipmap.ic_launcher);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Creating a channel again with an existing ID does not add a second channel, so
            // running this on every onCreate is harmless.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ONE_ID, "v2 channel name", NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription("v2 channel description");
            mNotificationManager.createNotificationChannel(mChannel);
            builder.setChannelId(CHANNEL_ONE_ID);
        }
        //发送通知
        startForeground(1, builder.build());
    }

    private void registerMsgReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_OTA_CHECK);
        receiver = new VersionCheckReceiver();
        // 注册广播
        registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        // The null check skips unregistering if registration never happened, and clearing the
        // field stops a second unregister.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    //广播接收器
    private static class VersionCheckReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive, action -> " + intent.getAction());
            // The static receiver holds no reference to the service, so it works only through the
            // context it is given.
            if (ACTION_OTA_CHECK.equals(intent.getAction())) {
                BootReceiver.checkOtaUpdate(context, true);
            }
        }
    }
}
