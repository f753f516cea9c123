/*
 * Runs a background service that checks for firmware updates on a timer, downloads them and then
 * asks the user to install them. onCreate builds the preference helpers, fills in a default
 * version and URL when the firmware is "unknown", and then creates the check and download tasks.
 * onStartCommand picks the work by intent action: start the download, start the 30-minute
 * auto-check timer, or show a forced install dialog. When a download finishes, DownloadNotify
 * queues the install dialog and posts a notification that opens UpdateActivity. From Android R on,
 * the dialog is an OTAUpdatingDialog; before R it is a system-alert Dialog holding an
 * InstallPackage view.
 */
package com.zenvarel.vsota;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.amlogic.update.CheckUpdateTask;
import com.amlogic.update.DownloadUpdateTask;
import com.amlogic.update.Notifier;
import com.amlogic.update.OtaUpgradeUtils;
import com.amlogic.update.UpdateTasks;
import com.amlogic.update.util.PrefUtil;
import com.amlogic.update.util.UpgradeInfo;
import com.zenvarel.vsota.extra.OTAUpdatingDialog;

import java.util.Timer;
import java.util.TimerTask;

public class BackgroundUpdateService extends Service implements OtaUpgradeUtils.ProgressListener {
    public static final String TAG = "BackgroundUpdateService";
    private OtaUpgradeUtils mUpdateUtils;
    private Timer timer = null;
    /**
     * Static, so the check task outlives any one service instance; initInstance creates it only
     * while null, so the custom request data is set only once per process.
     */
    public static UpdateTasks mCheckingTask ;
    private UpdateTasks mDownloadTask ;
    private PrefUtils mPrefUtils;
    private Notifier notice = new DownloadNotify();
    private Context mContext = null;
    /**
     * Static and only assigned on the pre-R path; the verify and copy failure callbacks dismiss it
     * when it exists.
     */
    public static Dialog dlg;
    private PrefUtil sharePre;//ota update sharepreferences
    public static final String ACTION_AUTOCHECK = "com.android.update.action.autocheck";
    public static final String ACTION_DOWNLOAD = "com.android.update.download";
    public static final String ACTION_BOOTUPDATE = "com.android.update.bootupdate";
    public static final String ACTION_DOWNLOAD_SUCCESS = "com.android.update.downloadsuccess";
    public static final int TASK_ID_CHECKING = 0x65;
    public static final int TASK_ID_DOWNLOAD = 0x66;
    public static final int CHECK_UPGRADE_OK = 0x67;
    public class uiBinder extends Binder {

    }


    @Override
    public IBinder onBind(Intent intent) {
        return new uiBinder();
    }
    @Override
    public int onStartCommand(Intent intent,int flags,int startId){
        // With a null intent nothing is started.
        if(intent == null)
            return START_STICKY_COMPATIBILITY;
        String act = intent.getAction();
        if(PrefUtils.DEBUG)
            Log.i(TAG, "get a start cmd : "+act);
        if(act.equals(ACTION_DOWNLOAD)) {
            if(PrefUtils.DEBUG)
                Log.v(TAG, "status="+mDownloadTask.getRunningStatus());
            // status 1 means the task is running
            if(mDownloadTask.getRunningStatus() != 1)
                mDownloadTask.start();
        } else if(act.equals(ACTION_AUTOCHECK)) {
            // A TimerTask can be scheduled only once, so this null check stops a repeated
            // autocheck action from scheduling autoCheckTask again, which Timer would reject.
            if(timer == null) {
                timer = new Timer();
                // Runs at once (delay 0) and then every 1800000 ms, which is 30 minutes.
                timer.schedule(autoCheckTask, 0, 1800000L);
            }
        } else if(act.equals(ACTION_BOOTUPDATE)) {
            // onStartCommand runs on the main thread, so the dialog can be built directly here
            // without posting to a handler.
            installOTA();
        }
        return START_STICKY_COMPATIBILITY;
    }
    /**
     * Needs mPrefUtils and notice already set, because the download task receives them as its
     * callbacks and notifier; onCreate calls this last.
     */
    private void initInstance(){
        if(mCheckingTask == null) {
            mCheckingTask = new CheckUpdateTask(this);
            ((CheckUpdateTask)mCheckingTask).setCustomRequestData(createCustomData());
        }

        if(mDownloadTask == null) {
            mDownloadTask = new DownloadUpdateTask(this);
            ((DownloadUpdateTask)mDownloadTask).setCallbacks(mPrefUtils);
            ((DownloadUpdateTask)mDownloadTask).setNotify(notice);
        }
    }

    private String createCustomData(){
        // For example, serial ABC123 and model "Box X" give "sn=ABC123&devicename=Box_X".
        String customData = "sn=" + getSerials()
                + "&" + "devicename=" + getDeviceName();
        Log.d("OTA","custom data -> " + customData);
        return customData;
    }

    public String getDeviceName(){
        // An unset property gives "unknown"; spaces become underscores so the name fits in the
        // query string.
        String deviceName = SystemProperties.get("ro.product.model.nospace","unknown");
        if (!TextUtils.isEmpty(deviceName) && deviceName.contains(" "))
            deviceName = deviceName.replace(" ", "_");
        return deviceName;
    }

    public static String getSerials(){
        String sn = "unknown";
        // Both branches fall back to "unknown" when the serial comes back empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                sn = Build.getSerial();
                if (TextUtils.isEmpty(sn))
                    sn = "unknown";
        } else {
                sn = Build.SERIAL;
                if (TextUtils.isEmpty(sn))
                    sn = "unknown";
        }
        return sn;
    }
    private TimerTask autoCheckTask = new TimerTask() {
        @Override
        public void run() {
            // only check when neither download nor check is running (status 1)
            if((mDownloadTask.getRunningStatus() != 1) && (mCheckingTask.getRunningStatus() != 1))
                mCheckingTask.start();
        }
    };
    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getBaseContext();
        mUpdateUtils = new OtaUpgradeUtils(mContext);
        mPrefUtils = new PrefUtils(mContext);
        sharePre=new PrefUtil(mContext);
        UpgradeInfo info = new UpgradeInfo(this);
        // The static firmware value is read after the UpgradeInfo constructor runs; only when it
        // is still "unknown" are the version and URL taken from resources.
        if(UpgradeInfo.firmware.equals("unknown")) {
            String recommendUrl = getResources().getString(R.string.otaupdateurl);
            String recommendRomVersion =  getResources().getString(R.string.cur_version);
            info.setCustomValue(recommendRomVersion, recommendUrl);
        }

        initInstance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops the periodic check, but timer keeps its reference and is not set back
        // to null.
        if(timer != null)
            timer.cancel();
    }


    /*---- OtaUpgradeUtils callback ----*/
    @Override
    public void onProgress(int percent) {
        Log.i(TAG, "onProgress " + percent);
    }

    @Override
    public void onVerifyFailed(int error,Object errorMsg){
        Log.i(TAG, "onVerifyFailed " + error);
        if(dlg != null){
           dlg.dismiss();
        }
    }
    @Override
    public void onCopyProgress(int percent){
        Log.i(TAG, "onCopyProgress " + percent);
    }

    @Override
    public void onCopyFailed(int error,Object errorMsg){
        Log.i(TAG, "onCopyFailed " + error);
        if(dlg != null){
           dlg.dismiss();
        }
    }

    @Override
    public void onStopProgress(int error){
        Log.i(TAG, "onStopProgress " + error);
    }
    private void showUpdateDialogOnR(String mUpdateFile){
        OTAUpdatingDialog dialog = new OTAUpdatingDialog(this,R.style.Theme_dialog);
        dialog.setFilePath(mUpdateFile);
        dialog.show();
    }
    /**
     * Must run on a thread that can show UI; updateFile posts it through TaskUtils.handler() for
     * that reason.
     */
    private  void updateDialog(String mUpdateFile,boolean isForced){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            showUpdateDialogOnR(mUpdateFile);
            return;
        }
        // Each call makes a new Dialog and replaces the static reference, so the failure callbacks
        // can only dismiss the latest one.
        dlg=new Dialog(this, R.style.Theme_dialog);
        InstallPackage dlgView = (InstallPackage) LayoutInflater
                .from(this).inflate(R.layout.install_ota, null);
        dlgView.setPackagePath(mUpdateFile);
        dlgView.setParameter(2);
        dlgView.setText(getResources().getString(R.string.update_now), getResources().getString(R.string.next_update));
        dlg.setContentView(dlgView);
        dlg.setCancelable(false);
        View cancelbtn=dlg.findViewById(R.id.confirm_cancel);
        View confirmbtn=dlg.findViewById(R.id.confirm_update);
        // A forced update hides the buttons and starts the upgrade at once.
        if(isForced){
            cancelbtn.setVisibility(View.GONE);
            confirmbtn.setVisibility(View.GONE);
            dlgView.startUpgrade();
        }else{
            cancelbtn.setVisibility(View.VISIBLE);
            confirmbtn.setVisibility(View.VISIBLE);
            cancelbtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    dlg.dismiss();
                    // Declining closes the dialog without upgrading and stores "true" through
                    // setPrefsIsupdate.
                    sharePre.setPrefsIsupdate("true");
                }
            });
        }
        // A Service has no activity window, so the dialog needs a system-alert window type, set
        // before show().
        dlg.getWindow().setType(
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dlg.show();
        Window dialogWindow = dlg.getWindow();
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        // The width is applied after show(); for example, 520 dp at density 1.5 gives 780 px.
        p.width = dip2px(this.getApplicationContext(),520);
        dialogWindow.setAttributes(p);
    }

	public int dip2px(Context context, float dpValue) {
      // applyDimension returns a float and the cast truncates it; 520 dp at density 1.33 gives
      // 691.6, so 691.
      return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dpValue,context.getResources().getDisplayMetrics());
  }
  
    public void updateFile() {
        // The force flag is read before posting and captured by the lambda; any value other than
        // "true" gives the dialog with buttons.
        String force=sharePre.getPrefsForce();
        Log.i(TAG,force);
        TaskUtils.handler().post(()->{
            if(force.equals("true")){
                updateDialog(sharePre.getUpdatFile(),true);
            }else{
                updateDialog(sharePre.getUpdatFile(),false);
            }
        });
    }

    public void installOTA() {//ota update sharepreferences
        updateDialog(sharePre.getUpdatFile(),true);
    }
    //--------------download success Notify app upgrade--------------------//
    public class DownloadNotify implements Notifier {

        @Override
        public void Successnotify() {
             Log.i(TAG,"Successnotify");
            updateFile();
            NotificationManager mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent updateIntent =new Intent(mContext,
                    UpdateActivity.class);
            updateIntent.setAction(ACTION_DOWNLOAD_SUCCESS);
            PendingIntent contentIntent =PendingIntent.getActivity(mContext,0, updateIntent, 0);

            Notification.Builder notification = new Notification.Builder(mContext)
                    .setTicker(
                            mContext.getString(R.string.noti_msg))
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(mContext.getString(R.string.app_name))
                    .setContentText(mContext.getString(R.string.noti_msg))
                    .setSmallIcon(R.drawable.ic_icon).setContentIntent(contentIntent);

            // Notification id 0 is fixed, so a later success replaces an earlier notification
            // instead of adding another.
            mNotificationManager.notify(0, notification.getNotification());
        }

        @Override
        public void Failednotify() {
           
        }
        

    }

}
