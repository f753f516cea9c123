/*
 * Tests the A/B install dialog, which copies the package to /data/ota_package/update.zip and
 * applies it while showing progress text. The happy path reaches state 5, deletes the copy and
 * reboots after a delay. A zip with no payload is reported through the listener without a retry
 * button. An engine error shows retry, keeps the copy, and the retry reuses it.
 */
package com.zenvarel.vsota.extra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import com.zenvarel.vsota.Harness;
import com.zenvarel.vsota.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The A/B install dialog over UpdateManager and update_engine. */
@RunWith(RobolectricTestRunner.class)
public class OTAUpdatingDialogTest {
    /**
     * The dialog's working copy. It is removed after success and kept after an engine error, so
     * each test starts by deleting it.
     */
    private static final File COPY = new File("/data/ota_package/update.zip");
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Harness harness = new Harness();
    /**
     * Thread-safe list, because harness.await reads it while the dialog's listener may add to it
     * from another thread.
     */
    private final List<String> failures = new CopyOnWriteArrayList<>();
    private final byte[] payload = "payload bytes".getBytes();

    @Before
    public void setUp() {
        COPY.getParentFile().mkdirs();
        COPY.delete();
    }

    /**
     * The listener form reports failures into the failures list. The themed form has no listener,
     * so those tests read the dialog's text views instead.
     */
    private OTAUpdatingDialog open(File pkg, boolean withListener) {
        OTAUpdatingDialog dialog = withListener
                ? new OTAUpdatingDialog(harness.app(), (d, msg) -> failures.add(msg))
                : new OTAUpdatingDialog(harness.app(), R.style.Theme_dialog);
        dialog.setFilePath(pkg.getPath());
        dialog.show();
        return dialog;
    }

    private String text(OTAUpdatingDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void appliesThePackageAndReboots() throws Exception {
        File pkg = Harness.abPackage(tmp.newFile("ota.zip"), payload, Harness.sha256Base64(payload));
        OTAUpdatingDialog dialog = open(pkg, false);
        String rebootPrepare = harness.app().getString(R.string.reboot_cmd_prepare);
        // output_field shows reboot_cmd_prepare once the update manager reaches state 5, as
        // checked on the next line.
        harness.await("state 5", () -> text(dialog, R.id.output_field).equals(rebootPrepare));
        assertEquals(5, com.zenvarel.vsota.UpdateApplication.instance.getUpdateManager().getUpdaterState());
        assertFalse(COPY.exists());
        // The reboot is posted with a delay, so the main looper is advanced 7 s. Exactly one
        // reboot must follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(1, shadowOf(harness.app().getSystemService(PowerManager.class)).getTimesRebooted());
    }

    @Test
    public void aZipWithoutPayloadIsReported() throws Exception {
        File pkg = tmp.newFile("plain.zip");
        // A zip with no entries has no payload, so the install fails before the engine runs.
        new java.util.zip.ZipOutputStream(Files.newOutputStream(pkg.toPath())).close();
        OTAUpdatingDialog dialog = open(pkg, true);
        harness.await("failure", () -> !failures.isEmpty());
        assertTrue(failures.get(0), failures.get(0).startsWith("Running_Error: "));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.action_button_group).getVisibility());
        // Retry stays hidden for this failure, since only an engine error offers it.
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_retry).getVisibility());
    }

    @Test
    public void anEngineErrorOffersRetryWhichReusesTheCopy() throws Exception {
        // The hash given does not match the payload, so the engine reports
        // PAYLOAD_HASH_MISMATCH_ERROR.
        File pkg = Harness.abPackage(tmp.newFile("ota.zip"), payload, "wrong hash");
        OTAUpdatingDialog dialog = open(pkg, false);
        // History line format: error_failed + ":" + the engine error name + error_suffix.
        String error = harness.app().getString(R.string.error_failed) + ":PAYLOAD_HASH_MISMATCH_ERROR"
                + harness.app().getString(R.string.error_suffix);
        harness.await("engine error", () -> text(dialog, R.id.output_history).contains(error));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_retry).getVisibility());
        // The copy survives the failure, which is what lets a retry skip copying.
        assertTrue(COPY.exists());

        dialog.findViewById(R.id.btn_retry).performClick();
        String reused = harness.app().getString(R.string.target_files_has_copied);
        // After retry the history shows target_files_has_copied, which means the kept copy was
        // used, and the same error again.
        harness.await("retry", () -> text(dialog, R.id.output_history).contains(reused)
                && text(dialog, R.id.output_history).contains(error));
    }
}
