/*
 * Opens VerifyPackageActivity with a package path and a message id. A package that verifies leads
 * to a reboot into recovery with no result broadcast. A package that fails shows
 * package_verify_failed, broadcasts the failure with its id, deletes the file and finishes after a
 * delay. A missing file is reported and the screen finishes at once.
 */
package com.zenvarel.vsota.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.TextView;

import com.zenvarel.vsota.Harness;
import com.zenvarel.vsota.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/** The verify-and-install screen. */
@RunWith(RobolectricTestRunner.class)
public class VerifyPackageActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Harness harness = new Harness();

    /**
     * The extras are the package "path" and the "extra_message_id" that is echoed in any result.
     */
    private Activity open(File pkg, String messageId) {
        return Robolectric.buildActivity(VerifyPackageActivity.class,
                new Intent(harness.app(), VerifyPackageActivity.class)
                        .putExtra("path", pkg.getPath()).putExtra("extra_message_id", messageId)).setup().get();
    }

    /**
     * Failures as "id: data" in broadcast order. A success sends none.
     */
    private List<String> results() {
        return shadowOf(harness.app()).getBroadcastIntents().stream()
                .filter(i -> VerifyPackageActivity.ACTION_VERIFY_RESULT.equals(i.getAction()))
                .map(i -> i.getStringExtra("extra_message_id") + ": " + i.getStringExtra("extra_data"))
                .collect(Collectors.toList());
    }

    @Test
    public void aVerifiedPackageIsInstalled() throws Exception {
        // The payload hash argument "x" does not stop this path, since only package verification
        // takes place before the reboot.
        File pkg = Harness.abPackage(tmp.newFile("ota.zip"), "payload".getBytes(), "x");
        open(pkg, "m1");
        PowerManager pm = harness.app().getSystemService(PowerManager.class);
        // Success is a reboot with reason recovery-update, with no result broadcast.
        harness.await("recovery", () -> shadowOf(pm).getRebootReasons().contains("recovery-update"));
        assertTrue(results().isEmpty());
    }

    @Test
    public void aFailedOrMissingPackageIsReported() throws Exception {
        File pkg = tmp.newFile("ota.zip");
        // Unsigned content fails verification with code 1.
        Files.write(pkg.toPath(), "not signed".getBytes());
        Activity activity = open(pkg, "m1");
        TextView message = activity.findViewById(R.id.textView1);
        String failed = harness.app().getString(R.string.package_verify_failed);
        harness.await("failure", () -> message.getText().toString().equals(failed));
        assertEquals("m1: OTA package verify failed: 1", results().get(0));
        assertFalse(pkg.exists());
        // The screen finishes only after a delay, so the main looper is advanced 3 s before
        // checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(activity.isFinishing());

        // A path that does not exist ends the screen right after setup. Its result ends with
        // "<path> is not exists".
        assertTrue(open(new File(tmp.getRoot(), "none.zip"), "m2").isFinishing());
        assertTrue(results().get(1), results().get(1).startsWith("m2: ") && results().get(1).endsWith("none.zip is not exists"));
    }
}
