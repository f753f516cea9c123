/*
 * Drives the server choice screen: the oversea option starts checked, and choosing CN writes the
 * server property and builds UpgradeInfo.postUrl from the device properties. Starting the update
 * is refused with a toast while no network is active, and otherwise opens UpdateActivity and
 * finishes this screen.
 */
package com.zenvarel.vsota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemProperties;

import com.amlogic.update.util.UpgradeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The server choice screen. */
@RunWith(RobolectricTestRunner.class)
public class SelectIpActivityTest {

    @Test
    public void choosingCnSetsTheServer() {
        // The space in "Box X1" becomes "_" in the file name. The later two parts read unknown
        // because this test sets no firmware or incremental property.
        SystemProperties.set("ro.product.model", "Box X1");
        SelectIpActivity activity = Robolectric.setupActivity(SelectIpActivity.class);
        assertTrue(activity.<android.widget.RadioButton>findViewById(R.id.ip_oversea).isChecked());
        activity.findViewById(R.id.ip_cn).performClick();
        assertEquals("http://update-cn.example/otaupgrade/", SystemProperties.get("persist.sys.otahttpzipurl"));
        assertEquals("http://update-cn.example/otaupgrade/OTA_FOR_Box_X1_unknown_unknown.xml", UpgradeInfo.postUrl);
    }

    @Test
    public void startNeedsANetwork() {
        SelectIpActivity activity = Robolectric.setupActivity(SelectIpActivity.class);
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // The real active network is kept so it can be put back for the second half of the test.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the click must only show net_error and start nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(R.id.bt_startupdate).performClick();
        assertEquals(activity.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once the network is restored, the same click starts UpdateActivity with the check action
        // and closes this screen.
        shadowOf(cm).setActiveNetworkInfo(network);
        activity.findViewById(R.id.bt_startupdate).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.update.check", started.getAction());
        assertEquals(UpdateActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
