package com.zenvarel.vsota;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import stubs.UpdateServer;

/** Each failed TMS task is broadcast with its messageId, and the queue moves on. */
@RunWith(RobolectricTestRunner.class)
public class TMSUpdateServiceErrorsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Harness harness = new Harness();

    private List<String> results() {
        return shadowOf(harness.app()).getBroadcastIntents().stream()
                .filter(i -> "com.vstong.action.ACTION_SEND_RESULT".equals(i.getAction()))
                .map(i -> i.getStringExtra(TMSUpdateService.EXTRA_MESSAGE_ID) + ": "
                        + i.getStringExtra(TMSUpdateService.EXTRA_DATA))
                .collect(Collectors.toList());
    }

    private void task(UpdateServer server, String xml, String messageId) throws Exception {
        harness.start(new Intent(harness.app(), TMSUpdateService.class)
                .putExtra("url", server.url(xml)).putExtra("messageId", messageId));
    }

    @Test
    public void eachFailureIsBroadcastAndTheNextTaskRuns() throws Exception {
        File root = tmp.newFolder();
        UpdateServer server = new UpdateServer(root, 0);
        Files.write(new File(root, "update.zip").toPath(), new byte[5000]);
        Harness.updateXml(new File(root, "md5.xml"), server.url("update.zip"), "0123", "Fixes");
        Harness.updateXml(new File(root, "nourl.xml"), null, "0123", "Fixes");
        task(server, "md5.xml", "m1");
        task(server, "nourl.xml", "m2");
        task(server, "missing.xml", "m3");
        harness.await("three results", () -> results().size() == 3);
        assertEquals("m1: The update zip download failed(md5 diff)", results().get(0));
        assertEquals("m2: Update zip download link invalid.", results().get(1));
        assertEquals("m3: OTA update xml donwload failed: res code(404) invalidate", results().get(2));

        harness.app().sendBroadcast(new Intent("com.vstong.action.ACTION_VERIFY_RESULT")
                .putExtra(TMSUpdateService.EXTRA_MESSAGE_ID, "m4")
                .putExtra(TMSUpdateService.EXTRA_DATA, "OTA package verify failed: 1"));
        harness.await("relayed result", () -> results().size() == 4);
        assertEquals("m4: OTA package verify failed: 1", results().get(3));
        server.stop();
    }
}
