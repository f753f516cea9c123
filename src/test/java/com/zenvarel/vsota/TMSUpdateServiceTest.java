/*
 * Happy path of a TMS task. The service fetches the XML, fetches the zip it names, and opens
 * OTAUpdatingDialog once the zip's MD5 matches the one in the XML.
 */
package com.zenvarel.vsota;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zenvarel.vsota.extra.OTAUpdatingDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import stubs.UpdateServer;

/** TMS remote update: XML, ranged zip download, MD5, install dialog. */
@RunWith(RobolectricTestRunner.class)
public class TMSUpdateServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void downloadsTheUpdateAndOpensTheInstallDialog() throws Exception {
        File root = tmp.newFolder();
        UpdateServer server = new UpdateServer(root, 0);
        byte[] payload = new byte[100000];
        // The package carries the payload's own SHA-256, so the install the dialog starts is given
        // a matching hash.
        File zip = Harness.abPackage(new File(root, "update.zip"), payload, Harness.sha256Base64(payload));
        Harness.updateXml(new File(root, "ota.xml"), server.url("update.zip"), Harness.md5(zip), "Fixes");
        // The dialog copies the package into /data/ota_package (see COPY in
        // OTAUpdatingDialogTest), so that directory must exist.
        new File("/data/ota_package").mkdirs();
        Harness harness = new Harness();
        harness.start(new Intent(harness.app(), TMSUpdateService.class)
                .putExtra("url", server.url("ota.xml")).putExtra("messageId", "m1"));
        harness.await("install dialog", () -> ShadowDialog.getLatestDialog() instanceof OTAUpdatingDialog);
        // The server records each request as "METHOD /path", which proves both files were fetched
        // from it.
        assertTrue(server.requests().contains("GET /ota.xml"));
        assertTrue(server.requests().contains("GET /update.zip"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        server.stop();
    }
}
