/*
 * Queues five TMS tasks, each built to fail at a different step. It then checks that every failure
 * is broadcast as ACTION_SEND_RESULT with its messageId, in queue order, which shows that each
 * task runs after the one before it fails. Last, it sends a verify result of the kind
 * VerifyPackageActivity broadcasts, and checks that the service relays it under the same
 * messageId.
 */
package com.zenvarel.vsota;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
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

    /**
     * Rebuilt from the recorded broadcasts on each call, in send order, as "messageId: data", so
     * indices follow the order in which the tasks failed.
     */
    private List<String> results() {
        return shadowOf(harness.app()).getBroadcastIntents().stream()
                .filter(i -> "com.vstong.action.ACTION_SEND_RESULT".equals(i.getAction()))
                .map(i -> i.getStringExtra(TMSUpdateService.EXTRA_MESSAGE_ID) + ": "
                        + i.getStringExtra(TMSUpdateService.EXTRA_DATA))
                .collect(Collectors.toList());
    }

    /**
     * Each call starts the service again with one task. The expected results show the tasks
     * handled one after another in this order.
     */
    private void task(UpdateServer server, String xml, String messageId) throws Exception {
        harness.start(new Intent(harness.app(), TMSUpdateService.class)
                .putExtra("url", server.url(xml)).putExtra("messageId", messageId));
    }

    @Test
    public void eachFailureIsBroadcastAndTheNextTaskRuns() throws Exception {
        File root = tmp.newFolder();
        UpdateServer server = new UpdateServer(root, 0);
        // 5000 zero bytes served with the range support of UpdateServer. The MD5 "0123" given in
        // md5.xml cannot match, so m1 fails after download.
        Files.write(new File(root, "update.zip").toPath(), new byte[5000]);
        Harness.updateXml(new File(root, "md5.xml"), server.url("update.zip"), "0123", "Fixes");
        // No url element, so m2 fails before any download.
        Harness.updateXml(new File(root, "nourl.xml"), null, "0123", "Fixes");
        // none.zip is never written, so m4 gets 404 on the zip itself.
        Harness.updateXml(new File(root, "nozip.xml"), server.url("none.zip"), "0123", "Fixes");
        // a server that answers every request whole, without ranges
        HttpServer whole = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // This handler ignores any Range header and always sends the whole 200 answer, which the
        // ranged download refuses because it needs 206.
        whole.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 5000);
            exchange.getResponseBody().write(new byte[5000]);
            exchange.close();
        });
        whole.start();
        Harness.updateXml(new File(root, "whole.xml"),
                "http://127.0.0.1:" + whole.getAddress().getPort() + "/update.zip", "0123", "Fixes");
        task(server, "md5.xml", "m1");
        task(server, "nourl.xml", "m2");
        // missing.xml is never written, so m3 fails on fetching the XML itself.
        task(server, "missing.xml", "m3");
        task(server, "nozip.xml", "m4");
        task(server, "whole.xml", "m5");
        harness.await("five results", () -> results().size() == 5);
        assertEquals("m1: The update zip download failed(md5 diff)", results().get(0));
        assertEquals("m2: Update zip download link invalid.", results().get(1));
        assertEquals("m3: OTA update xml donwload failed: res code(404) invalidate", results().get(2));
        assertEquals("m4: Response code not equals 200: 404", results().get(3));
        assertEquals("m5: Response code not equals 206", results().get(4));

        // The incoming verify result is turned into an outgoing ACTION_SEND_RESULT with its
        // messageId and data unchanged.
        harness.app().sendBroadcast(new Intent("com.vstong.action.ACTION_VERIFY_RESULT")
                .putExtra(TMSUpdateService.EXTRA_MESSAGE_ID, "m6")
                .putExtra(TMSUpdateService.EXTRA_DATA, "OTA package verify failed: 1"));
        harness.await("relayed result", () -> results().size() == 6);
        assertEquals("m6: OTA package verify failed: 1", results().get(5));
        whole.stop(0);
        server.stop();
    }
}
