/*
 * Runs UpdateActivity with the check action against a loopback UpdateServer. setUp points
 * persist.sys.otahttpzipurl at the server and sets the model, firmware and incremental properties,
 * from which the requested XML name is built. Each test waits for the status text, because the
 * check runs off the main thread. A third test opens the screen as after a finished download and
 * checks that install now asks the background service to install.
 */
package com.zenvarel.vsota;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemProperties;
import android.widget.TextView;

import com.amlogic.update.util.UpgradeInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.UpdateServer;

/** The update screen: the check's outcome, and install now after a download. */
@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Harness harness = new Harness();
    private File root;
    private UpdateServer server;

    @Before
    public void setUp() throws Exception {
        root = tmp.newFolder();
        server = new UpdateServer(root, 0);
        // url("") gives the server's base, to which the activity appends
        // OTA_FOR_<model>_<firmware>_<incremental>.xml.
        SystemProperties.set("persist.sys.otahttpzipurl", server.url(""));
        SystemProperties.set("ro.product.model", "Box");
        SystemProperties.set("ro.product.firmware", "fw1");
        SystemProperties.set("ro.build.version.incremental", "100");
        // postUrl is static and SelectIpActivity also sets it, so it is cleared here to keep
        // another test's value out of this one.
        UpgradeInfo.postUrl = "";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * setup() runs create, start and resume, which starts the check. The caller gets the view and
     * must wait for its text.
     */
    private TextView check(int id) throws Exception {
        Activity activity = Robolectric.buildActivity(UpdateActivity.class,
                new Intent("com.android.update.check")).setup().get();
        return activity.findViewById(id);
    }

    /**
     * Polls until the view shows exactly the given string resource, which the background check
     * sets when it ends.
     */
    private void awaitText(TextView view, int text) throws Exception {
        String expected = harness.app().getString(text);
        harness.await(expected, () -> view.getText().toString().equals(expected));
    }

    @Test
    public void showsAFoundVersion() throws Exception {
        // The name OTA_FOR_Box_fw1_100.xml matches the properties set in setUp. Its description
        // "Fixes" must appear on screen.
        Harness.updateXml(new File(root, "OTA_FOR_Box_fw1_100.xml"), server.url("update.zip"), "", "Fixes");
        TextView status = check(R.id.checking_status);
        awaitText(status, R.string.menu_has_newversion);
        assertEquals("Fixes", ((TextView) status.getRootView().findViewById(R.id.new_version_description)).getText());
    }

    @Test
    public void showsAFailedCheck() throws Exception {
        // No XML is served, so the POST gets 404 and the screen shows check_failed.
        awaitText(check(R.id.checking_status), R.string.check_failed);
    }

    @Test
    public void installsNowAfterADownload() {
        Activity activity = Robolectric.buildActivity(UpdateActivity.class,
                new Intent(BackgroundUpdateService.ACTION_DOWNLOAD_SUCCESS)).setup().get();
        activity.findViewById(R.id.start_install_btn).performClick();
        assertEquals(BackgroundUpdateService.ACTION_BOOTUPDATE,
                shadowOf(harness.app()).getNextStartedService().getAction());
    }
}
