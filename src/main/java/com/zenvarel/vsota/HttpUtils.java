/*
 * Gathers device and build details from Android system properties, posts them as a form body to an
 * update server, and downloads a file over HTTP or HTTPS into the app's private files directory.
 * doPost and downloadFile each start a new single-thread executor, so both return at once and
 * report back later through HttpResponseCall built from the caller's Context and listener.
 * downloadFile follows one redirect and hands an https Location to downloadFileByHttps, which runs
 * on the same worker thread. Logging goes through printMessage and printErrorMessage, which are
 * gated on ActionService.DEBUG.
 */
package com.zenvarel.vsota;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.amlogic.update.util.PrefUtil;
import com.amlogic.update.util.UpgradeInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class HttpUtils {

    public final static String TAG = "HttpUtils";

    /**
     * Builds the key/value set that doPost serialises; because it is a HashMap, the order of
     * fields in the posted body is not fixed. Any system property that is unset comes through
     * getString as "unknown" rather than null.
     */
    private static Map<String, String> createBaseParams(Context context) {
        Map<String, String> params = new HashMap<>();
        params.put("updating_apk_version", getVersionCode(context));
        params.put("brand", getString("ro.product.brand"));
        params.put("device", getDevice());
        params.put("board", getString("ro.product.board"));
        params.put("mac", UpgradeInfo.getMACAddress(context));
        params.put("firmware", getString("ro.product.firmware"));
        params.put("android", getString("ro.build.version.release"));
        params.put("time",getString("ro.build.date.utc"));
        params.put("builder",getString("ro.build.user"));
        params.put("fingerprint",getString("ro.build.fingerprint"));
        // The ID from PrefUtil is concatenated onto an empty string, so any type getID returns
        // ends up in its string form.
        params.put("id",""+new PrefUtil(context).getID());
        params.put("sn",getSerials());
        params.put("devicename",getDeviceName());
        return params;
    }

    /**
     * Reads the model with "unknown" as its default, then swaps spaces for underscores, so "Box
     * Pro" is sent as "Box_Pro"; the isEmpty check keeps contains from running on an empty value.
     */
    public static String getDeviceName() {
        String deviceName = SystemProperties.get("ro.product.model.nospace", "unknown");
        if (!TextUtils.isEmpty(deviceName) && deviceName.contains(" ")) {
            deviceName = deviceName.replace(" ", "_");
        }
        return deviceName;
    }

    /**
     * API 26 and above read the serial through Build.getSerial, older releases through the
     * Build.SERIAL field; in both paths an empty result becomes "unknown", so the "sn" field
     * always has a value.
     */
    public static String getSerials() {
        String serials;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            serials = Build.getSerial();
            if (TextUtils.isEmpty(serials)) serials = "unknown";
        } else {
            serials = TextUtils.isEmpty(Build.SERIAL)?"unknown":Build.SERIAL;
        }
        return serials;
    }

    /**
     * Prefers the space-free model name and falls back to ro.product.device only when that
     * property is missing. The comparison works because getString returns the literal "unknown"
     * for unset keys, so a device whose model really is "unknown" also takes the fallback.
     */
    private static String getDevice() {
        String device;
        if (getString("ro.product.model.nospace").equals("unknown")) {
            device = getString("ro.product.device");
        } else {
            device = getString("ro.product.model.nospace");
        }
        return device;
    }

    /**
     * Every system property read in this class goes through here, so "unknown" is the one sentinel
     * that getDevice tests for.
     */
    public static String getString(String str) {
        return SystemProperties.get(str, "unknown");
    }

    private static String getVersionCode(Context context) {
        int versionCode = 0;
        try {
            //获取软件版本号
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception ex) {
        }

        // Any failure in the package lookup is swallowed and leaves versionCode at 0, so the
        // server gets "0" rather than no field at all.
        return String.valueOf(versionCode);
    }

    /**
     * Builds the form body on the caller's thread, then sends it from a new executor thread. The
     * listener is not called on the caller's thread, and each call creates its own executor.
     */
    public static void doPost(final Context context, final String urlString, final HttpCallbackStringListener listener) {
        final StringBuffer out = new StringBuffer();

        Map<String, String> params = createBaseParams(context);
        // Joins the entries as key=value pairs separated by "&", adding the separator only once
        // the buffer already holds text. Values are appended as read, without encoding.
        for (String key : params.keySet()) {
            if (out.length() != 0) {
                out.append("&");
            }
            out.append(key);
            out.append("=");
            out.append(params.get(key));
        }
        printMessage("params= " + out);

        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection httpURLConnection = null;
                try {
                    URL url = new URL(urlString);
                    httpURLConnection = (HttpURLConnection) url.openConnection();
                    httpURLConnection.setRequestProperty("connection", "Keep-Alive");
                    // The header is taken from the character count of the body, so it matches the
                    // bytes written only while every character encodes to one byte.
                    httpURLConnection.setRequestProperty("Content-Length", String.valueOf(out.length()));
                    httpURLConnection.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded");
                    httpURLConnection.setRequestProperty("Accept-Encoding", "*");
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setConnectTimeout(5000);
                    httpURLConnection.setReadTimeout(8000);
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setDoOutput(true);
                    // Opening the output stream sends the request, which is why every header, the
                    // method and both timeouts are set before this line.
                    PrintWriter printWriter = new PrintWriter(httpURLConnection.getOutputStream());

                    printWriter.write(out.toString());
                    printWriter.flush();
                    printWriter.close();

                    // Any status from 200 to 399 counts as success, so a 3xx answer is read as a
                    // body rather than followed. Codes outside that range are reported through
                    // doFail with the code in the message.
                    if (httpURLConnection.getResponseCode() >= 200 && httpURLConnection.getResponseCode() < 400) {
                        InputStream is = httpURLConnection.getInputStream();
                        BufferedReader bf = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                        StringBuffer buffer = new StringBuffer();
                        String line = "";
                        // readLine drops the line breaks, so a multi-line response reaches the
                        // listener as one joined string.
                        while ((line = bf.readLine()) != null) {
                            buffer.append(line);
                        }
                        bf.close();
                        is.close();
                        new HttpResponseCall<String>(context, listener).doSuccess(buffer.toString());
                    } else
                        new HttpResponseCall<String>(context, listener).doFail(new NetworkErrorException
                                ("response err code:" + httpURLConnection.getResponseCode()));
                } catch (MalformedURLException exception) {
                    if (listener != null) {
                        new HttpResponseCall<String>(context, listener).doFail(exception);
                    }
                } catch (IOException exception) {
                    if (listener != null) {
                        new HttpResponseCall<String>(context, listener).doFail(exception);
                    }
                } finally {
                    if (httpURLConnection != null)
                        httpURLConnection.disconnect();
                }
            }
        });
    }

    /**
     * Runs on a fresh executor thread. It opens a GET through getHttpURLConnection, follows at
     * most one 301 or 302, and streams the body into the files directory under filename, then
     * reports the File or the failure through HttpResponseCall.
     */
    public static void downloadFile(final Context context, final String httpUrl, final String filename, final HttpCallbackStringListener listener) {
        Executors.newSingleThreadExecutor().submit(new Runnable() {
            @Override
            public void run() {

                OutputStream os = null;
                InputStream input = null;
                BufferedInputStream inputs = null;
                HttpURLConnection con = null;

                try {
                    URL url = new URL(httpUrl);

                    printMessage("OTA->downloadFile url=" + httpUrl);

                    con = getHttpURLConnection(url);
                    int code = con.getResponseCode();

                    printMessage("OTA->downloadFile, start response code -> " + code);

                    // Only one redirect is handled. If the second connection also returns a 3xx
                    // code, that code falls into the range check below and is reported as a
                    // failure.
                    if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP) {
                        String location = con.getHeaderField("Location");
                        if (URLUtil.isHttpsUrl(location)) {
                            downloadFileByHttps(context, location, filename, listener);
                            // The return still runs the finally block, so the first connection is
                            // disconnected after the HTTPS download has finished on this same
                            // thread.
                            return;
                        } else {
                            // The first connection is dropped before it is replaced, because the
                            // finally block only disconnects whatever con holds at the end.
                            con.disconnect();
                            con = getHttpURLConnection(new URL(location));
                            code = con.getResponseCode();
                        }
                    }

                    printMessage("OTA->downloadFile, end response code -> " + code);

                    // Only 2xx codes proceed. Unlike doPost, a remaining 3xx answer here is
                    // treated as an error.
                    if (code < 200 || code >= 300) {
                        printErrorMessage("OTA->Error Response Code=" + code);
                        new HttpResponseCall<String>(context, listener).doFail(new Exception("res code(" + code + ") invalidate"));
                        return;
                    }

                    // Get the length of the file, that we can computer the downlad progress
                    int length = con.getContentLength();

                    input = con.getInputStream();
                    inputs = new BufferedInputStream(input);
                    // The target sits in the app's private files directory, and FileOutputStream
                    // truncates any earlier file of that name, so a new download replaces it
                    // rather than resuming.
                    File dest = new File(context.getFilesDir(), filename);
                    printMessage("OTA->est file path=====" + dest.getAbsolutePath());
                    printMessage("dest file size -> " + dest.length());
                    os = new FileOutputStream(dest);
                    int total = 0, i;
                    byte[] bytes = new byte[2048];

                    while ((i = inputs.read(bytes)) != -1) {
                        os.write(bytes, 0, i);
                        total += i;
                        // Progress is the share of Content-Length received so far. For example,
                        // 1024 of 4096 bytes gives 0.25 × 100 = 25. The value is only logged, not
                        // passed to the listener.
                        int progress = (int) ((total * 1.0f / length) * 100);

                        printMessage("OTA->progress--------------> " + progress + "%");
                    }

                    printMessage("OTA->end download");

                    // The File is handed over only after the read loop reaches end of stream. The
                    // streams are closed afterwards, in the finally block.
                    new HttpResponseCall<File>(context, listener).doSuccess(dest);

                } catch (IOException exception) {
                    new HttpResponseCall<File>(context, listener).doFail(exception);
                } catch (Exception exception) {
                    new HttpResponseCall<File>(context, listener).doFail(exception);
                } finally {
                    // Each close has its own try so that a failure closing one stream still lets
                    // the others close and the connection disconnect.
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                            printErrorMessage("OTA->Exception on close os");
                        }
                    }
                    if (inputs != null) {
                        try {
                            inputs.close();
                        } catch (IOException e) {
                            printErrorMessage("OTA->Exception on close inputs");
                        }
                    }
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                            printErrorMessage("OTA->Exception on close intput");
                        }
                    }
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }
        });

    }

    /**
     * Called directly, and from downloadFile's worker thread on an https redirect, so it blocks
     * whichever thread calls it. Failures are held in exception and reported only after the
     * finally block has released the connection and streams.
     */
    public static void downloadFileByHttps(final Context context, final String httpUrl, final String filename, final HttpCallbackStringListener listener) {

        printMessage("https download -> " + httpUrl);

        HttpsURLConnection conn = null;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        Exception exception = null;

        try {
            //2 创建SSL套接字工程
            SSLContext sslContext = SSLContext.getInstance("SSL");
            // default trust managers: the server certificate is verified
            sslContext.init(null, null, new SecureRandom());
            //3 获取SSL套接字工厂
            SSLSocketFactory ssf = sslContext.getSocketFactory();
            //创建并打开URL连接
            URL url = new URL(httpUrl);
            // The cast assumes an https URL; any other scheme throws ClassCastException, which the
            // generic catch records and reports through doFail.
            conn = (HttpsURLConnection) url.openConnection();
            //将套接字工程应用到连接中
            conn.setSSLSocketFactory(ssf);
            //no request body: an output stream would turn the GET into a POST
            conn.setDoOutput(false);
            //启动输入流
            conn.setDoInput(true);
            //不允许缓存
            conn.setUseCaches(false);
            //设置请求方式
            conn.setRequestMethod("GET");
            //设置请求头的Content-Type 为application/x-www-form-urlencoded
            conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");

            // Get the length of the file, that we can computer the downlad progress
            int length = conn.getContentLength();

            //获取流
            inputStream = conn.getInputStream();
            //转换成字符缓冲流
            inputStreamReader = new InputStreamReader(inputStream, "utf-8");
            bufferedReader = new BufferedReader(inputStreamReader);
            // Uses the same destination rule as downloadFile, so both paths write to and overwrite
            // the same file for a given filename.
            File dest = new File(context.getFilesDir(), filename);
            printMessage("OTA->est file path=====" + dest.getAbsolutePath());
            printMessage("dest file size -> " + dest.length());
            FileOutputStream os = new FileOutputStream(dest);
            int total = 0, i;
            byte[] bytes = new byte[2048];
            // The bytes are copied straight from inputStream rather than through the character
            // reader, so the file gets the raw bytes with no UTF-8 decoding.
            while ((i = inputStream.read(bytes)) != -1) {
                os.write(bytes, 0, i);
                total += i;
                // Same calculation as in downloadFile: received bytes over the reported length,
                // times 100. It is only logged.
                int progress = (int) ((total * 1.0f / length) * 100);
                printMessage("OTA->progress--------------> " + progress + "%");
            }
            os.close();

            printMessage("OTA->end download");

            new HttpResponseCall<File>(context, listener).doSuccess(dest);

        } catch (ConnectException e) {
            e.printStackTrace();
            exception = e;
        } catch (Exception e) {
            e.printStackTrace();
            exception = e;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            try {
                if (bufferedReader != null)
                    bufferedReader.close();
                if (inputStreamReader != null)
                    inputStreamReader.close();
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // doFail is called here, after cleanup, so the listener never hears of an error while the
        // connection is still open. On success, exception stays null and only doSuccess has run.
        if (exception != null)
            new HttpResponseCall<File>(context, listener).doFail(exception);
    }

    //获取连接
    private static HttpURLConnection getHttpURLConnection(URL url) throws IOException {
        // Prepares a plain GET with 5-second connect and read timeouts and connects right away.
        // Callers can therefore read the response code and headers straight from the returned
        // connection.
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setAllowUserInteraction(false);
        con.setRequestProperty("connection", "Keep-Alive");
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        con.setRequestMethod("GET");
        con.setConnectTimeout(5000);
        con.setReadTimeout(5000);
        con.connect();
        return con;
    }

    /**
     * Logs only when ActionService.DEBUG is true and adds the "OTA->" prefix to every message.
     * printErrorMessage below follows the same rule at error level.
     */
    private static void printMessage(String msg) {
        if (ActionService.DEBUG) Log.d(TAG, "OTA->" + msg);
    }

    private static void printErrorMessage(String msg) {
        if (ActionService.DEBUG) Log.e(TAG, "OTA->" + msg);
    }

    /**
     * The methods above take this listener as a raw type and wrap it in HttpResponseCall<String>
     * for doPost and HttpResponseCall<File> for downloads. T is therefore String for posts and
     * File for downloads.
     */
    public interface HttpCallbackStringListener<T> {
        //数据处理成功时的接口
        void onFinish(T data);

        //数据处理失败时的接口
        void onError(Exception e);
    }

    public static class MyX509TrustManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String s) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }

}
