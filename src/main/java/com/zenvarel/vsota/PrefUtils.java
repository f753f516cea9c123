/*
 * Wraps the library's PrefUtil to clear a found update. As DownloadUpdateTask.Callbacks, it names
 * the app's private files directory as the download location.
 */
package com.zenvarel.vsota;

import android.content.Context;

import com.amlogic.update.DownloadUpdateTask;
import com.amlogic.update.util.PrefUtil;

import java.io.File;

/**
 * The app's stored update data, and where the background download puts the package.
 */
public class PrefUtils implements DownloadUpdateTask.Callbacks {
    public static final boolean DEBUG = ActionService.DEBUG;
    private final Context mContext;

    public PrefUtils(Context context) {
        mContext = context;
    }

    /** Forgets the update found, its deferral and force flag, and deletes its package. */
    public void clearData() {
        PrefUtil prefs = new PrefUtil(mContext);
        // The path is read before clearUpdate runs, so the file can still be found; a null path
        // skips the deletion and only clears the prefs.
        if (prefs.getUpdatFile() != null) {
            new File(prefs.getUpdatFile()).delete();
        }
        prefs.clearUpdate();
    }

    @Override
    public File getDownloadDir() {
        return mContext.getFilesDir();
    }
}
