/*
 * One screen serves two intent actions. A check runs CheckUpdateTask and shows the result. A
 * finished download shows an install button that hands off to BackgroundUpdateService with
 * ACTION_BOOTUPDATE and closes the screen. Any other action leaves the checking layout as
 * inflated.
 */
package com.zenvarel.vsota;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amlogic.update.CheckUpdateTask;
import com.amlogic.update.util.PrefUtil;
import com.amlogic.update.util.UpgradeInfo;

/**
 * com.android.update.check: checks for an update and shows the outcome; a new version's download
 * starts with the check. com.android.update.downloadsuccess: offers to install now.
 */
public class UpdateActivity extends Activity {
    private TextView mStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_checking);
        mStatus = findViewById(R.id.checking_status);
        View install = findViewById(R.id.start_install_btn);
        if (BackgroundUpdateService.ACTION_DOWNLOAD_SUCCESS.equals(getIntent().getAction())) {
            mStatus.setText(R.string.Download_succeed);
            install.setVisibility(View.VISIBLE);
            install.setOnClickListener(v -> {
                startService(new Intent(this, BackgroundUpdateService.class)
                        .setAction(BackgroundUpdateService.ACTION_BOOTUPDATE));
                finish();
            });
        } else if ("com.android.update.check".equals(getIntent().getAction())) {
            mStatus.setText(R.string.check_connecting);
            // An empty static postUrl is taken to mean UpgradeInfo is not set up, so an instance
            // is built before the check; the instance itself is not kept.
            if (UpgradeInfo.postUrl.isEmpty()) {
                new UpgradeInfo(this);
            }
            CheckUpdateTask task = new CheckUpdateTask(this);
            // The listener may run on the task's thread, so runOnUiThread makes showResult run on
            // the main thread either way.
            task.setResultListener(result -> runOnUiThread(() -> showResult(result)));
            task.start();
        }
    }

    private void showResult(int result) {
        // NEW_VERSION also shows the stored description. NO_NEW_VERSION gives the no-update text,
        // and every other result gives the failure text.
        if (result == CheckUpdateTask.NEW_VERSION) {
            mStatus.setText(R.string.menu_has_newversion);
            ((TextView) findViewById(R.id.new_version_description)).setText(new PrefUtil(this).getDescription());
        } else {
            mStatus.setText(result == CheckUpdateTask.NO_NEW_VERSION
                    ? R.string.menu_has_not_newnewsion : R.string.check_failed);
        }
    }
}
