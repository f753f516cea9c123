/*
 * A manual run that boots the app under Robolectric against a local update server, waits five
 * seconds for the boot check, then prints the SelectIpActivity view tree. It asserts nothing and
 * only logs and prints.
 */
package com.zenvarel.vsota;

import android.content.Intent;
import android.os.SystemProperties;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import stubs.UpdateServer;

/**
 * The app's start (mvn -q test -Dtest=AppStart): the Application from the manifest,
 * BOOT_COMPLETED with ro.product.auto.otaservcie true, then the launcher screen. The update server
 * stand-in serves the folder -Dota.server (default target/ota-server) on 127.0.0.1, port -Dota.port.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Sends Android log output to the console so the boot check can be followed.
        ShadowLog.stream = System.out;
        File root = new File(System.getProperty("ota.server", "target/ota-server"));
        root.mkdirs();
        // ota.port defaults to 0 when the property is not set.
        UpdateServer server = new UpdateServer(root, Integer.getInteger("ota.port", 0));
        // Points the update URL property at the local server's base URL.
        SystemProperties.set("persist.sys.otahttpzipurl", server.url(""));
        SystemProperties.set("ro.product.auto.otaservcie", "true");
        new File("/data/ota_package").mkdirs();

        Harness harness = new Harness();
        harness.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        long end = System.currentTimeMillis() + 5000;
        // The condition depends only on time, so await keeps idling the looper and running started
        // services for the full five seconds.
        harness.await("boot check", () -> System.currentTimeMillis() > end);

        View screen = Robolectric.setupActivity(SelectIpActivity.class).getWindow().getDecorView();
        System.out.println("=== " + SelectIpActivity.class.getSimpleName() + " ===");
        print(screen);
        server.stop();
    }

    private static void print(View view) {
        // Hidden views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Checkable views print (*) or ( ) before their text, other text views print their text in
        // brackets, and groups recurse in child order.
        if (view instanceof CompoundButton) {
            System.out.println((((CompoundButton) view).isChecked() ? "(*) " : "( ) ") + ((TextView) view).getText());
        } else if (view instanceof TextView) {
            System.out.println("[" + ((TextView) view).getText() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
