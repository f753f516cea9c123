/*
 * Plain stand-in for the device's recovery, which Robolectric lacks (installPackage finds no
 * recovery service): a Robolectric shadow of android.os.RecoverySystem, listed in
 * robolectric.properties. verifyPackage stands in for the device's certificate store: a package
 * that opens as a zip passes with progress up to 100, any other fails. installPackage reboots into
 * recovery through PowerManager.
 */
package stubs;

import android.content.Context;
import android.os.PowerManager;
import android.os.RecoverySystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SignatureException;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

@Implements(RecoverySystem.class)
public class ShadowRecoverySystem {

    /**
     * deviceCertsZipFile is ignored here, while Android checks the package signature against it,
     * or against the system otacerts.zip when it is null.
     */
    @Implementation
    protected static void verifyPackage(File packageFile, RecoverySystem.ProgressListener listener,
            File deviceCertsZipFile) throws IOException, SignatureException {
        try (ZipFile ignored = new ZipFile(packageFile)) {
        } catch (ZipException e) {
            throw new SignatureException("no signature in " + packageFile + ": " + e.getMessage());
        }
        long done = 0;
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(packageFile)) {
            for (int n; (n = in.read(buffer)) > 0; ) {
                done += n;
                if (listener != null) listener.onProgress((int) (done * 100 / packageFile.length()));
            }
        }
    }

    /**
     * packageFile is ignored, while Android first records it for recovery to install before
     * rebooting.
     */
    @Implementation
    protected static void installPackage(Context context, File packageFile) throws IOException {
        context.getSystemService(PowerManager.class).reboot(PowerManager.REBOOT_RECOVERY_UPDATE);
    }
}
