/*
 * Lets the user pick one of two update servers before starting the update check. The initial
 * choice comes from a persisted system property: a value containing "cn" checks the cn button, and
 * anything else, including an unset property, checks the oversea button. Changing the choice
 * writes the new base URL to that property and rebuilds the shared static UpgradeInfo.postUrl from
 * it plus a file name built from device properties. The start button checks connectivity, then
 * opens UpdateActivity with an update-check action and closes this screen.
 */
package com.zenvarel.vsota;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.amlogic.update.util.UpgradeInfo;

public class SelectIpActivity extends Activity{

    private static final String TAG = SelectIpActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selectip);

        RadioGroup radioGroup = findViewById(R.id.radio_group);
        Button btStart = findViewById(R.id.bt_startupdate);
        final RadioButton rbOversea = findViewById(R.id.ip_oversea);
        final RadioButton rbCn = findViewById(R.id.ip_cn);
        String zipUrl = SystemProperties.get("persist.sys.otahttpzipurl","");
        if (!zipUrl.isEmpty() && zipUrl.contains("cn")) {
            rbCn.setChecked(true);
        } else {
            rbOversea.setChecked(true);
        }

        // The listener is attached after the initial setChecked call, so that call fires no
        // callback, and postUrl is rebuilt only when the user changes the choice.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.ip_cn:
                        SystemProperties.set("persist.sys.otahttpzipurl", "http://update-cn.example/otaupgrade/");
                        // The property must be set first, because getUrlStr reads it back to build
                        // postUrl.
                        UpgradeInfo.postUrl = getUrlStr() + getFileName();
                        break;
                    case R.id.ip_oversea:
                        SystemProperties.set("persist.sys.otahttpzipurl", "http://update-tw.example/otaupgrade/");
                        UpgradeInfo.postUrl = getUrlStr() + getFileName();
                        break;
                }
            }
        });

        btStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows a prompt and stays on this screen when neither button is checked.
                if (!(rbCn.isChecked() || rbOversea.isChecked())) {
                    Toast.makeText(SelectIpActivity.this, "please select ip", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    startUpdateActivity();
                }
            }
        });


    }

    private void startUpdateActivity(){
        if (!checkInternet()) {
            Toast.makeText(this, getString(R.string.net_error), 2000).show();
            return;
        }
        Intent intent = new Intent();
        intent.setAction("com.android.update.check");
        intent.setClass(SelectIpActivity.this, UpdateActivity.class);
        startActivity(intent);
        // Finishing this activity means Back from UpdateActivity does not return to the server
        // choice.
        finish();
    }

    private boolean checkInternet() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, and that case is
        // treated as offline.
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (network != null && network.isConnected()) {
            return true;
        } else {
            Log.v(TAG, "It's can't connect the Internet!");
            return false;
        }
    }

    private String getFileName(){
        String model = SystemProperties.get("ro.product.model", "unknown");
        // Spaces become underscores, e.g. the model "Box X 2" becomes "Box_X_2".
        if(!TextUtils.isEmpty(model) && model.contains(" ")){
            model = model.replace(" ", "_");
        }
        String firmware = SystemProperties.get("ro.product.firmware", "unknown");
        String version = SystemProperties.get("ro.build.version.incremental", "unknown");

        // Example: model "Box_X", firmware "1.0" and incremental "42" give
        // "OTA_FOR_Box_X_1.0_42.xml".
        return "OTA_FOR_"+model+"_"+firmware+"_"+version+".xml";
    }


    /**
     * Returns "" when the property is unset, in which case postUrl is just the file name.
     */
    private String getUrlStr(){
        return SystemProperties.get("persist.sys.otahttpzipurl","");
    }
}
