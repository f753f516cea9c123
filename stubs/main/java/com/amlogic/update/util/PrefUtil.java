/*
 * Stand-in for the SoC vendor's OTA library (com.amlogic.update.util), which no registry serves: a
 * small working replacement with only the members this app calls.
 */
package com.amlogic.update.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

/**
 * The update data the tasks keep: the package found (url, md5, description), whether the user
 * deferred it, whether its install is forced, and the downloaded file.
 */
public class PrefUtil {
    private static final String PREFS_NAME = "ota_update";
    private static final String ID = "id";
    private static final String URL = "url";
    private static final String MD5 = "md5";
    private static final String DESCRIPTION = "description";
    private static final String ISUPDATE = "isupdate";
    private static final String FORCE = "force";
    private static final String FILE = "file";
    private final SharedPreferences mPrefs;

    public PrefUtil(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** This device's request id, made once. */
    public int getID() {
        int id = mPrefs.getInt(ID, 0);
        if (id == 0) {
            id = new Random().nextInt(Integer.MAX_VALUE - 1) + 1;
            mPrefs.edit().putInt(ID, id).commit();
        }
        return id;
    }

    public void setUpdate(String url, String md5, String description) {
        mPrefs.edit().putString(URL, url).putString(MD5, md5).putString(DESCRIPTION, description)
                .remove(ISUPDATE).commit();
    }

    public String getUpdateUrl() {
        return mPrefs.getString(URL, null);
    }

    public String getMd5() {
        return mPrefs.getString(MD5, null);
    }

    public String getDescription() {
        return mPrefs.getString(DESCRIPTION, null);
    }

    public void setPrefsIsupdate(String deferred) {
        mPrefs.edit().putString(ISUPDATE, deferred).commit();
    }

    public String getPrefsIsupdate() {
        return mPrefs.getString(ISUPDATE, "false");
    }

    public void setPrefsForce(String force) {
        mPrefs.edit().putString(FORCE, force).commit();
    }

    public String getPrefsForce() {
        return mPrefs.getString(FORCE, "false");
    }

    public void setUpdatFile(String path) {
        mPrefs.edit().putString(FILE, path).commit();
    }

    public String getUpdatFile() {
        return mPrefs.getString(FILE, null);
    }

    /** Forgets all update data; the id stays. */
    public void clearUpdate() {
        mPrefs.edit().remove(URL).remove(MD5).remove(DESCRIPTION).remove(ISUPDATE).remove(FORCE)
                .remove(FILE).commit();
    }
}
