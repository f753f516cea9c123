/*
 * Stand-in for the SoC vendor's OTA library (com.amlogic.update), which no registry serves: a small
 * working replacement with only the members this app calls.
 */
package com.amlogic.update;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.amlogic.update.util.PrefUtil;
import com.amlogic.update.util.UpgradeInfo;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Posts the device's request data to UpgradeInfo.postUrl. The answer is the update XML
 * (command: url, md5, description); a new package is kept in PrefUtil and its download is asked
 * for with the action com.android.update.download.
 */
public class CheckUpdateTask extends UpdateTasks {
    private static final String TAG = "CheckUpdateTask";
    public static final int CHECK_FAILED = -1;
    public static final int NO_NEW_VERSION = 0;
    public static final int NEW_VERSION = 1;
    private static final String ACTION_DOWNLOAD = "com.android.update.download";
    private String mCustomData = "";

    public CheckUpdateTask(Context context) {
        super(context);
    }

    public void setCustomRequestData(String data) {
        mCustomData = data;
    }

    @Override
    protected int doTask() {
        Document doc;
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(UpgradeInfo.postUrl).openConnection();
            con.setRequestMethod("POST");
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = con.getOutputStream()) {
                out.write(mCustomData.getBytes("UTF-8"));
            }
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "check failed, code " + con.getResponseCode() + " for " + UpgradeInfo.postUrl);
                return CHECK_FAILED;
            }
            try (InputStream in = con.getInputStream()) {
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            }
        } catch (Exception e) {
            Log.w(TAG, "check failed: " + e);
            return CHECK_FAILED;
        } finally {
            if (con != null) con.disconnect();
        }
        String url = text(doc, "url");
        if (TextUtils.isEmpty(url)) return NO_NEW_VERSION;
        PrefUtil prefs = new PrefUtil(mContext);
        if ("true".equals(prefs.getPrefsIsupdate()) && url.equals(prefs.getUpdateUrl())) {
            Log.i(TAG, "update deferred by the user: " + url);
            return NO_NEW_VERSION;
        }
        prefs.setUpdate(url, text(doc, "md5"), text(doc, "description"));
        mContext.startService(new Intent(ACTION_DOWNLOAD).setPackage(mContext.getPackageName()));
        return NEW_VERSION;
    }

    private static String text(Document doc, String tag) {
        NodeList nodes = doc.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }
}
