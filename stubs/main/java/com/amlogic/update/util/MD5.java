/*
 * Stand-in for the SoC vendor's OTA library (com.amlogic.update.util), which no registry serves: a
 * small working replacement with only the members this app calls.
 */
package com.amlogic.update.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5 {
    public static boolean checkMd5(String md5, File file) {
        String actual = md5Of(file);
        return actual != null && md5 != null && actual.equalsIgnoreCase(md5.trim());
    }

    public static boolean checkMd5Files(File first, File second) {
        String actual = md5Of(first);
        return actual != null && actual.equals(md5Of(second));
    }

    private static String md5Of(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[64 * 1024];
            int len;
            while ((len = in.read(buffer)) != -1) digest.update(buffer, 0, len);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
