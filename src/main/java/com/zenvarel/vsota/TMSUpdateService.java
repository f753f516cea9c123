/*
 * Runs a foreground service that turns each start intent carrying a url and a messageId into an
 * over-the-air update job, and runs one job at a time. onStartCommand hands jobs to
 * TaskQueueManager on a producer thread. A consumer thread started in onCreate takes one job,
 * marks the queue busy, and posts the job to the main thread. There the job downloads an XML
 * manifest, reads the package url and md5, downloads and checks the package, then installs it
 * through a dialog or VerifyPackageActivity. Every outcome ends in postResult, which broadcasts
 * the message under the messageId and removes the job, which frees the consumer for the next one.
 */
package com.zenvarel.vsota;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;

import com.amlogic.update.util.MD5;
import com.zenvarel.vsota.extra.OTAUpdatingDialog;
import com.zenvarel.vsota.shared.VerifyPackageActivity;
import com.platform.PlatformUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TMSUpdateService extends Service {

    private static final String TAG = "TMSUpdateService";
    private static final String ACTION_SEND_RESULT = "com.vstong.action.ACTION_SEND_RESULT";
    public static final String EXTRA_DATA = "extra_data";
    public static final String EXTRA_MESSAGE_ID = "extra_message_id";
    private static final String XML_FILE_NAME = "ota_update.xml";
    /**
     * Main-thread handler. The consumer thread posts downloadXML through it, and install steps are
     * posted back through it, so every dialog is built on the UI thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Replaced by each job's package download.
     */
    private FirmwareDownloader downloader;
    /**
     * Single producer thread with room for 8 waiting submissions; its only work is wrapping
     * TaskQueueManager.add, so onStartCommand never blocks on queueLock. With one submission
     * running and 8 waiting, a further submit is rejected by ThreadPoolExecutor's default policy
     * with RejectedExecutionException.
     */
    private ExecutorService productExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(8));
    /**
     * Single thread that runs the endless consumer loop from consumeTask; the loop never returns,
     * so this thread stays busy for the life of the service.
     */
    private ExecutorService consumeExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(8));
    /**
     * Keeps an install-failure dialog on screen for 3 seconds after the error is reported.
     */
    private static final long DIALOG_DELAY_FINISHED_MS = 3000;
    /**
     * Kept so onDestroy unregisters the same instance that onCreate registered.
     */
    private BroadcastReceiver verifyReceiver;


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes this a started-only service that clients cannot bind to.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "========onCreate=======");
        // The HTTPS default is set before consumeTask below can start a job and download anything.
        handleSSLHandshake();
        setForegroundService();
        consumeTask();
        registerVerifyReceiver();
    }

    /**
     * Builds a TLS context from the default trust managers over the platform key store (the null
     * KeyStore) and makes it the default socket factory for every later HttpsURLConnection in the
     * process. Any failure is swallowed and leaves the previous default in place.
     */
    public void handleSSLHandshake() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, tmf.getTrustManagers(), new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as when the system restarts the service, carries no job, so nothing is
        // queued.
        if (intent == null) {
            return super.onStartCommand(null, flags, startId);
        }
        final String url = intent.getStringExtra("url");
        final String messageId = intent.getStringExtra("messageId");
        // A job needs an http or https url and a non-empty messageId, because messageId is both
        // the queue identity and the result key. Other intents are dropped without any result
        // broadcast.
        if (TextUtils.isEmpty(url) || !URLUtil.isNetworkUrl(url) || TextUtils.isEmpty(messageId)) {
            return super.onStartCommand(null, flags, startId);
        }
        productExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // add takes queueLock as well; holding it here keeps the add and the busy-flag
                    // log in one step relative to removeFromQueue.
                    synchronized (TaskQueueManager.queueLock) {
                        Task task = new Task(messageId, url);
                        TaskQueueManager taskQueueManager = TaskQueueManager.getInstance();
                        // add ignores a task whose messageId is already queued, so repeated
                        // intents for one message run only once.
                        taskQueueManager.add(task);
                        LogUtils.i("======> running task locked: " + taskQueueManager.isTaskRunningLock());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Routes results from VerifyPackageActivity into postResult, so they get the same broadcast
     * and queue release as results produced here. Only senders holding RECV_OTA_RESULT can deliver
     * the action.
     */
    private void registerVerifyReceiver() {
        registerReceiver(verifyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LogUtils.i("action: " + intent.getAction());
                String message = intent.getStringExtra(EXTRA_DATA);
                String messageId = intent.getStringExtra(EXTRA_MESSAGE_ID);
                postResult(messageId, message);
            }
        }, new IntentFilter(VerifyPackageActivity.ACTION_VERIFY_RESULT), "com.android.permission.RECV_OTA_RESULT", null);
    }

    /**
     * Starts the single consumer loop. Because take only peeks, the task stays at the head of the
     * queue until postResult removes it and clears the busy flag. A job that never reaches
     * postResult keeps the loop waiting.
     */
    private void consumeTask() {
        consumeExecutor.submit(new Runnable() {
            @Override
            public void run() {
                TaskQueueManager taskQueueManager = TaskQueueManager.getInstance();
                // Clears any busy flag left over in the process-wide singleton, so the first take
                // is not held back.
                taskQueueManager.setTaskRunningLock(false);

                while (true) {
                    LogUtils.i("====> consumeTask, prepare to take task to run:::");
                    final Task task = taskQueueManager.take();
                    LogUtils.i("====> consumeTask, taked task: " + task);
                    // Set before the job runs, so the next take waits even though this task is
                    // still at the head of the queue.
                    taskQueueManager.setTaskRunningLock(true);

                    // take returns null only when its wait ended with the queue empty, as after an
                    // interrupt.
                    if (task == null){
                        LogUtils.i("====> consumeTask, continue");
                        continue;
                    }
                    // The consumer thread returns to take at once and waits there on the busy flag
                    // while the job runs on the main looper.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            downloadXML(task);
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches the manifest at task.url into a file named ota_update.xml through HttpUtils. A
     * missing or zero-length file, or a download error, ends the job with a result message;
     * otherwise the file goes to parserXml.
     */
    private void downloadXML(final Task task) {
        HttpUtils.downloadFile(getApplicationContext(), task.url, XML_FILE_NAME, new HttpUtils.HttpCallbackStringListener<File>() {
            @Override
            public void onFinish(File file) {
                if (file == null || !file.exists() || file.length() <= 0) {
                    LogUtils.e("The downloaded xml file is empty");
                    postResult(task.messageId, "OTA update xml is empty or invalid.");
                    return;
                }
                parserXml(task, file);
            }

            @Override
            public void onError(Exception e) {
                LogUtils.e("donwload xml file error -> " + e.getMessage());
                postResult(task.messageId, "OTA update xml donwload failed: " + e.getMessage());
            }
        });
    }

    /**
     * Reads a manifest of the form root, then command, then url, md5 and description, taking the
     * text of each element's first child. Every command child of the root is scanned and a later
     * match overwrites an earlier one, so with two command elements the second one's url wins.
     * Only url is required, and it must be http or https; md5 may be absent. The file is deleted
     * in finally on every path, including success, because its values are already held in local
     * strings.
     */
    private void parserXml(Task task, File file) {
        try {
            LogUtils.i("parse xml file -> " + file.getAbsolutePath());
            DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
            // Block external entities where the parser supports it
            domfac.setExpandEntityReferences(false);
            try {
                domfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
                domfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
            }

            String updateZip = null;
            String md5 = null;
            String description = null;

            DocumentBuilder domBuilder = domfac.newDocumentBuilder();
            Document doc;
            // try-with-resources closes the stream before finally deletes the file.
            try (InputStream in = new FileInputStream(file)) {
                doc = domBuilder.parse(in);
            }
            Element root = doc.getDocumentElement();
            NodeList nodeList = root.getChildNodes();
            if (nodeList != null && nodeList.getLength() > 0) {
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Node node = nodeList.item(i);
                    // Whitespace between elements arrives as text nodes named #text, which fail
                    // this name check and are skipped.
                    if (node != null && node.getNodeName().equals("command")) {
                        NodeList subNodeList = node.getChildNodes();

                        if (subNodeList != null && subNodeList.getLength() > 0) {
                            for (int j = 0; j < subNodeList.getLength(); j++) {
                                Node subNode = subNodeList.item(j);
                                // Skips elements with no child, such as an empty md5 element, so
                                // getFirstChild below is never null.
                                if (subNode == null || TextUtils.isEmpty(subNode.getNodeName()) || subNode.getFirstChild() == null) {
                                    continue;
                                }

                                if (subNode.getNodeName().equals("url")) {
                                    updateZip = subNode.getFirstChild().getNodeValue();
                                } else if (subNode.getNodeName().equals("md5")) {
                                    md5 = subNode.getFirstChild().getNodeValue();
                                } else if (subNode.getNodeName().equals("description")) {
                                    description = subNode.getFirstChild().getNodeValue();
                                }
                            }
                        }
                    }
                }
            } else {
                // Only a root with no children at all ends here. A root whose children hold no
                // command falls through with updateZip null and is rejected by the url check
                // below.
                postResult(task.messageId, "Xml invalid: root child nodes is null.");
                return;
            }
            LogUtils.i("updateZip: " + updateZip);
            LogUtils.i("md5: " + md5);
            LogUtils.i("description: " + description);

            if (TextUtils.isEmpty(updateZip) || !URLUtil.isNetworkUrl(updateZip)) {
                postResult(task.messageId, "Update zip download link invalid.");
                return;
            }
            downloadUpdateZip(task, updateZip, md5);
        } catch (Exception e) {
            e.printStackTrace();
            postResult(task.messageId, "Parse xml error: " + e.getMessage());
        } finally {
            if (file != null && file.exists()) {
                LogUtils.d("delete xml file -> " + file.getAbsolutePath());
                file.delete();
            }
        }
    }

    /**
     * Downloads the package with FirmwareDownloader and checks it before install. With no md5 in
     * the manifest the package is installed unchecked. Otherwise MD5.checkMd5 compares the value
     * with the file, and a mismatch deletes the file and ends the job. Install is posted to the
     * main handler because update builds dialogs, whatever thread onSuccess runs on.
     */
    private void downloadUpdateZip(final Task task, final String url, final String md5) {
        LogUtils.i("===> downloadUpdateZip");
        downloader = new FirmwareDownloader(getApplicationContext(), url, new FirmwareDownloader.DownloadListener() {
            @Override
            public void onSuccess(final File file) {
                LogUtils.i("===> update zip download success");
                if (TextUtils.isEmpty(md5)) {
                    handler.post(() -> update(file.getAbsolutePath(), task.messageId));
                    return;
                }
                LogUtils.i("===> compare md5 value");
                boolean check = MD5.checkMd5(md5, file);
                if (check) {
                    handler.post(() -> update(file.getAbsolutePath(), task.messageId));
                } else {
                    postResult(task.messageId, "The update zip download failed(md5 diff)");
                    deleteFile(file);
                }
            }

            @Override
            public void onError(String msg) {
                postResult(task.messageId, msg);
            }
        });
        downloader.download();
    }

    private void deleteFile(File file) {
        try {
            LogUtils.i("==> delete: " + file.getAbsolutePath());
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A Service has no activity window, so its dialogs need an overlay window type:
     * TYPE_APPLICATION_OVERLAY from API 26 on, TYPE_SYSTEM_ALERT before that. It must be called
     * before show().
     */
    private void setSystemAlertDialog(Dialog dlg) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dlg.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            dlg.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
    }

    /**
     * Chooses the installer. API 30 and up uses OTAUpdatingDialog. Below that, when PlatformUtils'
     * platform check passes, the path is handed to VerifyPackageActivity, whose result comes back
     * through verifyReceiver. Every other case uses an InstallPackage view in a plain dialog. The
     * listeners here report only errors: they post the message, then close the dialog after
     * DIALOG_DELAY_FINISHED_MS.
     */
    private void update(String path, String messageId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            OTAUpdatingDialog dlg = new OTAUpdatingDialog(this, new OnInstallFailedListener() {
                @Override
                public void onError(Dialog dialog, String msg) {
                    postResult(messageId, msg);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    }, DIALOG_DELAY_FINISHED_MS);
                }
            });
            setSystemAlertDialog(dlg);
            dlg.setCancelable(false);
            dlg.setFilePath(path);
            dlg.show();
        } else if (PlatformUtils.isAllwinnerPlatform()) {
            // messageId travels with the activity so its result broadcast can be matched to this
            // job.
            VerifyPackageActivity.enter(getApplicationContext(), messageId, path);
        } else {
            final Dialog dlg = new Dialog(this, R.style.Theme_dialog);
            setSystemAlertDialog(dlg);
            InstallPackage dlgView = (InstallPackage) LayoutInflater.from(this).inflate(R.layout.install_ota, null, false);
            dlgView.setPackagePath(path);
            dlgView.setText(null, null);
            dlgView.setDelParam(true);
            dlgView.setParameter(3);
            dlg.setCancelable(false);
            dlg.setContentView(dlgView);
            // Both buttons are hidden so the install starts from startUpgrade with no user choice;
            // setCancelable(false) above also blocks the back key.
            dlg.findViewById(R.id.confirm_cancel).setVisibility(View.GONE);
            dlg.findViewById(R.id.confirm_update).setVisibility(View.GONE);
            dlgView.startUpgrade(new OnInstallFailedListener() {
                @Override
                public void onError(Dialog d, String msg) {
                    postResult(messageId, msg);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (dlg != null && dlg.isShowing()) {
                                dlg.dismiss();
                            }
                        }
                    }, DIALOG_DELAY_FINISHED_MS);
                }
            });
            dlg.show();
            //========= resize dialog width ===========
            Window window = dlg.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            // 520 dp goes through dip2px; at a density of 2.0 this is 1040 px.
            params.width = dip2px(getApplicationContext(), 520);
            window.setAttributes(params);
        }
    }

    /**
     * Converts dp to pixels with the display density, and the int cast truncates: 520 dp at
     * density 1.5 gives 780 px, while a result of 10.7 px would become 10.
     */
    public int dip2px(Context context, float dipValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics());
    }

    /**
     * Install-failure callback; dialog is the one to dismiss after the delay.
     */
    public interface OnInstallFailedListener {
        void onError(Dialog dialog, String msg);
    }

    /**
     * Single exit point for every job. It broadcasts the message and messageId to holders of
     * RECV_OTA_RESULT. Task.equals ignores url, so a new Task with a null url finds the queued
     * one. Calling it twice for one job, or for an unknown id, only clears the busy flag again.
     */
    private void postResult(String messageId, String message) {
        LogUtils.i("===> postResult, messageId= " + messageId + ", message= " + message);
        Intent intent = new Intent(ACTION_SEND_RESULT);
        intent.putExtra(EXTRA_DATA, message);
        intent.putExtra(EXTRA_MESSAGE_ID, messageId);
        sendBroadcast(intent, "com.android.permission.RECV_OTA_RESULT");

        // drop the finished task and let the consumer take the next one
        TaskQueueManager.getInstance().removeFromQueue(new Task(messageId, null));
    }

    /**
     * Promotes the service to foreground with a persistent notification. From API 26 a
     * notification channel must exist first, so the channel is created and attached before
     * startForeground. Both branches use the same notification id, so a repeat call updates one
     * notification.
     */
    private void setForegroundService() {
        NotificationManager mNotificationManager;
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this).setContentTitle("v2 New Message")
                    .setContentText("v2 You've received new messages.")
                    .setSmallIcon(R.mipmap.ic_launcher);
            startForeground(121, builder.build());
        } else {
            String CHANNEL_ID = "v2_channel_01";
            builder = new Notification.Builder(this)
                    .setContentTitle("v2 New Message")
                    .setContentText("v2 You've received new messages.")
                    .setSmallIcon(R.mipmap.ic_launcher);
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String name = "v2 channel name";
            String description = "v2 channel description";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            mNotificationManager.createNotificationChannel(mChannel);
            builder.setChannelId(CHANNEL_ID);
            startForeground(121, builder.build());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        // Unregisters the same instance that registerVerifyReceiver stored.
        unregisterReceiver(verifyReceiver);
        productExecutor.shutdown();
    }

    /**
     * A job's identity is its messageId alone; equals and hashCode ignore url. That lets the queue
     * reject duplicates and lets postResult remove a task knowing only its id. Queued tasks always
     * have a non-empty messageId, checked in onStartCommand.
     */
    public static class Task {
        private String messageId;
        private String url;

        public Task(String messageId, String url) {
            this.messageId = messageId;
            this.url = url;
        }

        @Override
        public String toString() {
            return "Task{" +
                    "messageId='" + messageId + '\'' +
                    ", url='" + url + '\'' +
                    '}';
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null || !(obj instanceof Task)) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            return ((Task) obj).messageId.equals(this.messageId);
        }

        @Override
        public int hashCode() {
            // Multiplying by 1000 may overflow and wrap, but equal messageIds still give equal
            // hashes, which keeps this consistent with equals.
            return messageId.hashCode() * 1000;
        }
    }
}
