/*
 * Stand-in for the SoC vendor's OTA library (com.amlogic.update.util), which no registry serves: a
 * small working replacement with only the members this app calls.
 */
package com.amlogic.update.util;

import android.content.Context;
import android.os.SystemProperties;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The device's firmware and the URL its update check posts to:
 * persist.sys.otahttpzipurl + OTA_FOR_<model>_<firmware>_<version>.xml.
 */
public class UpgradeInfo {
    public static String firmware = "unknown";
    public static String postUrl = "";

    public UpgradeInfo(Context context) {
        firmware = SystemProperties.get("ro.product.firmware", "unknown");
        postUrl = buildUrl(SystemProperties.get("persist.sys.otahttpzipurl", ""));
    }

    /** For a device with no firmware value; url is the server when none was chosen. */
    public void setCustomValue(String version, String url) {
        firmware = version;
        postUrl = buildUrl(SystemProperties.get("persist.sys.otahttpzipurl", url));
    }

    private static String buildUrl(String server) {
        String model = SystemProperties.get("ro.product.model", "unknown").replace(" ", "_");
        String version = SystemProperties.get("ro.build.version.incremental", "unknown");
        return server + "OTA_FOR_" + model + "_" + firmware + "_" + version + ".xml";
    }

    public static boolean isDebugAble() {
        return SystemProperties.getBoolean("ro.debuggable", false);
    }

    /** The first hardware address of a network interface, as aa:bb:cc:dd:ee:ff. */
    public static String getMACAddress(Context context) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                if (mac == null || mac.length == 0) continue;
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b));
                return sb.toString();
            }
        } catch (Exception ignored) {
        }
        return "unknown";
    }
}
