/*
 * Forces SDK_INT to Q so TMSUpdateService takes its pre-R install path through the InstallPackage
 * dialog. The served zip is unsigned but its MD5 matches, so the download passes and only
 * verification fails. The test then checks three things: the dialog hides both buttons, the
 * failure is broadcast with the task's messageId, and the downloaded zip is deleted.
 */
package com.zenvarel.vsota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import stubs.UpdateServer;

/** Below Android R the TMS update installs through the InstallPackage dialog. */
@RunWith(RobolectricTestRunner.class)
public class TMSUpdateServiceBelowRTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aPackageThatFailsVerificationIsReportedAndDeleted() throws Exception {
        // The real value is saved so it can be written back at the end, since the static field is
        // changed by reflection.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        File root = tmp.newFolder();
        UpdateServer server = new UpdateServer(root, 0);
        File zip = new File(root, "update.zip");
        Files.write(zip.toPath(), "not signed".getBytes());
        // The MD5 is taken from the zip itself, so the download's MD5 check passes and the failure
        // can only come from verifying the package.
        Harness.updateXml(new File(root, "ota.xml"), server.url("update.zip"), Harness.md5(zip), "Fixes");
        Harness harness = new Harness();
        harness.start(new Intent(harness.app(), TMSUpdateService.class)
                .putExtra("url", server.url("ota.xml")).putExtra("messageId", "m1"));
        // The service works in the background, so the test polls the recorded broadcasts until a
        // result intent appears.
        harness.await("result", () -> shadowOf(harness.app()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.vstong.action.ACTION_SEND_RESULT".equals(i.getAction())));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Both buttons of the dialog are hidden on this path, so the user cannot retry or cancel
        // the failed install.
        assertEquals(View.GONE, dialog.findViewById(R.id.confirm_update).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.confirm_cancel).getVisibility());
        Intent result = shadowOf(harness.app()).getBroadcastIntents().stream()
                .filter(i -> "com.vstong.action.ACTION_SEND_RESULT".equals(i.getAction())).findFirst().get();
        assertEquals("m1", result.getStringExtra(TMSUpdateService.EXTRA_MESSAGE_ID));
        // The verification failure code 1 is carried in the result text.
        assertEquals("OTA package verify failed: 1", result.getStringExtra(TMSUpdateService.EXTRA_DATA));
        // A package that fails verification is removed from the app's files dir.
        assertFalse(new File(harness.app().getFilesDir(), "otaupdate.zip").exists());
        server.stop();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
}
