/*
 * Checks the helper classes against a live loopback server, real shell commands and Robolectric's
 * system properties. A single listener records every callback, whether success data or an
 * exception, into one shared list in arrival order. Each test that makes a network call waits on
 * the list's size through harness.await, because the answers arrive from other threads. Each
 * answer is then read by its index.
 */
package com.zenvarel.vsota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.platform.PlatformUtils;
import com.sun.net.httpserver.HttpServer;
import com.zenvarel.app.DisplayPositionManager;
import com.zenvarel.vsota.update.PropertiesHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.UpdateServer;

/** HttpUtils, RunCmds, PropertiesHelper and PlatformUtils as their callers use them. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * A fresh folder per test holds the served files and the command file, and it is deleted
     * afterwards, so tests never see each other's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Harness harness = new Harness();
    /**
     * A thread-safe list, because HttpUtils calls back from worker threads while the test thread
     * polls its size.
     */
    private final List<Object> answers = new CopyOnWriteArrayList<>();
    /**
     * Success data and failures go into the same list, so a test tells them apart with instanceof
     * rather than by which method ran.
     */
    private final HttpUtils.HttpCallbackStringListener<Object> listener =
            new HttpUtils.HttpCallbackStringListener<Object>() {
                @Override
                public void onFinish(Object data) {
                    answers.add(data);
                }

                @Override
                public void onError(Exception e) {
                    answers.add(e);
                }
            };

    @Test
    public void doPostHandsOnTheAnswerOrTheFailure() throws Exception {
        File root = tmp.newFolder();
        Files.write(new File(root, "info").toPath(), "answer".getBytes());
        UpdateServer server = new UpdateServer(root, 0);
        HttpUtils.doPost(harness.app(), server.url("info"), listener);
        // The test waits for each answer before sending the next request, so index 0 is the found
        // file, 1 the 404 and 2 the refused connection.
        harness.await("answer", () -> answers.size() == 1);
        assertEquals("answer", answers.get(0));

        HttpUtils.doPost(harness.app(), server.url("missing"), listener);
        harness.await("404", () -> answers.size() == 2);
        // With the server stopped, the same url can no longer connect, so the third call must also
        // end in onError rather than hang.
        server.stop();
        HttpUtils.doPost(harness.app(), server.url("info"), listener);
        harness.await("no server", () -> answers.size() == 3);
        assertTrue(answers.get(1) instanceof Exception);
        assertTrue(answers.get(2) instanceof Exception);
    }

    @Test
    public void downloadFileFollowsARedirect() throws Exception {
        File root = tmp.newFolder();
        Files.write(new File(root, "ota.xml").toPath(), "<update/>".getBytes());
        UpdateServer server = new UpdateServer(root, 0);
        // Port 0 lets the system choose a free loopback port. The handler answers every path with
        // 302 and a Location to the real file, and the -1 length sends no body.
        HttpServer redirect = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        redirect.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Location", server.url("ota.xml"));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        redirect.start();
        // downloadFile must follow the 302 to the second server; the file is saved by name under
        // the app's files dir, and onFinish receives that File.
        HttpUtils.downloadFile(harness.app(), "http://127.0.0.1:" + redirect.getAddress().getPort() + "/x",
                "saved.xml", listener);
        harness.await("download", () -> answers.size() == 1);
        File saved = new File(harness.app().getFilesDir(), "saved.xml");
        assertEquals(saved, answers.get(0));
        assertEquals("<update/>", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        redirect.stop(0);
        server.stop();
    }

    @Test
    public void runCmdsWritesANumberedResultFile() throws Exception {
        File cmds = tmp.newFile("cmds");
        // The blank line and the "//" and "#" lines take no number, so the four commands are
        // numbered 1 to 4. Parts joined by ";" run in order in one entry.
        Files.write(cmds.toPath(), ("\n// note\n# note\necho one\necho two;echo three\ntrue;true\n"
                + "echo four;sleep 1;echo five\n").getBytes());
        File result = new File(tmp.getRoot(), "result");
        // The runner gets its own thread with a 20 s join, so a command that never ends fails the
        // test instead of blocking it.
        Thread run = new Thread(new RunCmds(cmds.getPath(), result.getPath())::run);
        run.start();
        run.join(20000);
        assertFalse("a command line never finished", run.isAlive());
        // Each entry is a blank line, "n. " with the command line, and then each output line.
        // "true;true" prints nothing, so entry 3 has only its header.
        assertEquals("\n1. echo one\none\n\n2. echo two;echo three\ntwo\nthree\n\n3. true;true\n"
                + "\n4. echo four;sleep 1;echo five\nfour\nfive\n",
                new String(Files.readAllBytes(result.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void propertiesHelperReadsAndSetsSystemProperties() {
        // One stored string "42" is read back as a String, an int and a long. An unset key gives
        // back the given default.
        PropertiesHelper.set(harness.app(), "persist.sys.test", "42");
        assertEquals("42", PropertiesHelper.get(harness.app(), "persist.sys.test"));
        assertEquals("def", PropertiesHelper.get(harness.app(), "persist.sys.none", "def"));
        assertEquals(42, (int) PropertiesHelper.getInt(harness.app(), "persist.sys.test", 0));
        assertEquals(42L, (long) PropertiesHelper.getLong(harness.app(), "persist.sys.test", 0));
        PropertiesHelper.set(harness.app(), "persist.sys.test", "true");
        assertTrue(PropertiesHelper.getBoolean(harness.app(), "persist.sys.test", false));
    }

    @Test
    public void screenUpdateScaleRecordsTheDisplayRate() {
        // The scale written must equal the current rate from a new DisplayPositionManager, turned
        // into a string.
        PlatformUtils.setScreenUpdateScale(harness.app());
        assertEquals("true", SystemProperties.get("persist.sys.preset_screen_upgrade"));
        assertEquals(String.valueOf(new DisplayPositionManager(harness.app()).getCurrentRateValue()),
                SystemProperties.get("persist.sys.preset_screen_upgrade.scale"));
    }
}
