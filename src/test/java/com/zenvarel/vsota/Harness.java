/*
 * Stands in for the system's service handling in tests. start builds each service class once and
 * delivers every later intent to that instance with a rising start id. await repeatedly idles the
 * main looper and starts whatever services the app queued, until a condition holds or 20 seconds
 * pass. Static helpers build the A/B package, the digests and the update XML that the tests serve.
 */
package com.zenvarel.vsota;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Runs what Android would run under Robolectric: the services the app starts (one instance each)
 * and the main looper.
 */
public class Harness {
    /**
     * Keyed by class name, so each service class has one instance per Harness.
     */
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
    /**
     * Shared across all services and only rising, so the first start gets 1.
     */
    private int mStartId;

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts a service as Android does, or hands the intent to the running one. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T start(Intent intent) throws Exception {
        // An intent without a component, such as one taken from the started-service queue, is
        // resolved through the package manager.
        ComponentName name = intent.getComponent() != null ? intent.getComponent()
                : app().getPackageManager().resolveService(intent, 0).getComponentInfo().getComponentName();
        ServiceController<? extends Service> controller = mServices.get(name.getClassName());
        if (controller == null) {
            // create() runs onCreate only for the first intent of a class.
            controller = Robolectric.buildService(
                    (Class<? extends Service>) Class.forName(name.getClassName()), intent).create();
            mServices.put(name.getClassName(), controller);
        }
        // Harness never destroys a service, so a service that called stopSelf still receives later
        // intents on the same instance.
        controller.withIntent(intent).startCommand(0, ++mStartId);
        return (T) controller.get();
    }

    /** Idles the main looper and runs started services until the condition holds. */
    public void await(String what, BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // The looper is idled before the queue is drained, so posted work can queue services,
            // and idled again afterwards, so the started services' posts run before the condition
            // is checked.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Drains every queued start, including services started by the ones just started.
            while ((started = shadowOf(app()).getNextStartedService()) != null) {
                start(started);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // Fails after 20 seconds; the 50 ms sleep between passes gives background threads time
            // to run.
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** An A/B package: a stored payload.bin and payload_properties.txt with the given FILE_HASH. */
    public static File abPackage(File file, byte[] payload, String fileHash) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            ZipEntry entry = new ZipEntry("payload.bin");
            CRC32 crc = new CRC32();
            crc.update(payload);
            // ZipOutputStream accepts a STORED entry only when its size and CRC are set before it
            // is written.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(payload.length);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(payload);
            // The properties entry uses the default method, DEFLATED.
            zip.putNextEntry(new ZipEntry("payload_properties.txt"));
            // For the 7-byte "payload" in BootCheckTest this writes FILE_HASH=x and FILE_SIZE=7.
            zip.write(("FILE_HASH=" + fileHash + "\nFILE_SIZE=" + payload.length + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    public static String sha256Base64(byte[] data) throws Exception {
        // Returns the SHA-256 digest of the data as Base64.
        return java.util.Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(data));
    }

    public static String md5(File file) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
            // Each byte gives two lowercase hex digits, so the MD5 string is 32 characters long.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** The update XML that the check and the TMS read. */
    public static File updateXml(File file, String url, String md5, String description) throws Exception {
        // A null url leaves out the url element, and the values are inserted as given, without XML
        // escaping.
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<update><command>"
                + (url == null ? "" : "<url>" + url + "</url>") + "<md5>" + md5 + "</md5>"
                + "<description>" + description + "</description></command></update>\n")
                .getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
