/*
 * Robolectric tests of the update flow against a local UpdateServer. setUp serves an A/B package
 * and an update XML whose name matches the model, firmware and incremental properties it sets. It
 * also clears the shared checking task, and tearDown restores SDK_INT, which some tests lower to
 * Q. Tests drive broadcasts and services through Harness and count the server's logged requests to
 * show how many checks and downloads happened.
 */
package com.zenvarel.vsota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.view.View;

import com.amlogic.update.util.PrefUtil;
import com.zenvarel.vsota.extra.OTAUpdatingDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import stubs.UpdateServer;

/** Boot check, TMS version check, and the background check, download and install prompt. */
@RunWith(RobolectricTestRunner.class)
public class BootCheckTest {
    /**
     * The check request; in the file name, the model's space appears as an underscore.
     */
    private static final String CHECK = "POST /OTA_FOR_Box_X1_fw1_100.xml";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Harness harness = new Harness();
    /**
     * Saved so tearDown can undo the SDK_INT changes some tests make.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private UpdateServer server;

    @Before
    public void setUp() throws Exception {
        File root = tmp.newFolder("server");
        server = new UpdateServer(root, 0);
        // The XML carries the package URL and the package's MD5.
        File zip = Harness.abPackage(new File(root, "update.zip"), "payload".getBytes(), "x");
        Harness.updateXml(new File(root, "OTA_FOR_Box_X1_fw1_100.xml"), server.url("update.zip"),
                Harness.md5(zip), "Fixes");
        SystemProperties.set("ro.product.model", "Box X1");
        SystemProperties.set("ro.product.firmware", "fw1");
        SystemProperties.set("ro.build.version.incremental", "100");
        SystemProperties.set("persist.sys.otahttpzipurl", server.url(""));
        SystemProperties.set("ro.product.auto.otaservcie", "true");
        // The checking task is static and would otherwise carry over from one test to the next.
        BackgroundUpdateService.mCheckingTask = null;
        new File("/data/ota_package").mkdirs();
    }

    @After
    public void tearDown() {
        server.stop();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private long count(String request) {
        // Counts exact matches of method and path in the server's request log.
        return server.requests().stream().filter(request::equals).count();
    }

    private View button(int id) {
        // Looks the view up in the most recently shown dialog.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void bootChecksDownloadsAndOffersTheInstall() throws Exception {
        // Boot alone should lead through the check and the download to the install dialog.
        harness.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        harness.await("install dialog", () -> ShadowDialog.getLatestDialog() instanceof OTAUpdatingDialog);
        assertEquals(1, shadowOf(harness.app().getSystemService(NotificationManager.class)).size());
        assertEquals(1, count(CHECK));
        assertEquals(1, count("GET /update.zip"));
    }

    @Test
    public void bootDoesNothingUnlessThePropertyIsTrue() {
        SystemProperties.set("ro.product.auto.otaservcie", "false");
        harness.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idles the looper so any service the receiver would start is recorded before the
        // assertion.
        shadowOf(harness.app().getMainLooper()).idle();
        assertNull(shadowOf(harness.app()).getNextStartedService());
    }

    @Test
    public void offlineBootChecksOnceTheNetworkComes() throws Exception {
        ConnectivityManager cm = harness.app().getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the boot should wait for one instead of checking.
        shadowOf(cm).setActiveNetworkInfo(null);
        harness.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // A condition that is already true makes await run one pass, which idles the looper and
        // starts the queued services.
        harness.await("services", () -> true);
        // The sleep gives any stray check time to reach the server before the test asserts that
        // none did.
        Thread.sleep(300);
        assertEquals(0, count(CHECK));

        shadowOf(cm).setActiveNetworkInfo(network);
        // Restoring the network sends no broadcast by itself, so the test sends it.
        harness.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        harness.await("check", () -> count(CHECK) == 1);
    }

    @Test
    public void aSecondAutocheckAddsNoSecondTimer() throws Exception {
        Intent autocheck = new Intent(harness.app(), BackgroundUpdateService.class)
                .setAction(BackgroundUpdateService.ACTION_AUTOCHECK);
        harness.start(autocheck);
        harness.await("install dialog", () -> ShadowDialog.getLatestDialog() instanceof OTAUpdatingDialog);
        // Harness delivers this to the same service instance, which already runs its timer.
        harness.start(autocheck);
        Thread.sleep(300);
        // A second timer would check at once, so a single check shows that the second start added
        // none.
        assertEquals(1, count(CHECK));
    }

    @Test
    public void tmsVersionCheckInstallsWithoutAsking() throws Exception {
        // Below R, the install goes through the recovery path and the InstallPackage dialog.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        harness.start(new Intent(harness.app(), TmsMessageService.class));
        harness.app().sendBroadcast(new Intent(TmsMessageService.ACTION_OTA_CHECK));
        PowerManager pm = harness.app().getSystemService(PowerManager.class);
        // A recorded recovery-update reboot reason shows the package was installed without any
        // click.
        harness.await("recovery", () -> shadowOf(pm).getRebootReasons().contains("recovery-update"));
        // With the TMS flag, both buttons of the dialog are hidden.
        assertEquals(View.GONE, button(R.id.confirm_update).getVisibility());
        assertEquals(View.GONE, button(R.id.confirm_cancel).getVisibility());
    }

    @Test
    public void nextUpdateDefersThePackage() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        harness.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        harness.await("install dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, button(R.id.confirm_update).getVisibility());
        // Cancel defers the update, which is stored as isupdate "true".
        button(R.id.confirm_cancel).performClick();
        assertEquals("true", new PrefUtil(harness.app()).getPrefsIsupdate());

        // Starts the second check directly instead of waiting for the timer.
        BackgroundUpdateService.mCheckingTask.start();
        harness.await("second check", () -> count(CHECK) == 2
                && BackgroundUpdateService.mCheckingTask.getRunningStatus() != 1);
        // One download and the same dialog show that a deferred, already downloaded package is
        // neither fetched again nor offered in a new dialog.
        assertEquals(1, count("GET /update.zip"));
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }
}
