/*
 * Exercises app updates against the latest.json and APK served from files under AndroidHost.STUBS.
 * downloadVerified first serves a copy with one flipped bit and expects the checksum refusal. It
 * then restores the file and expects a verified download. The install test continues from there
 * with a PEARL session running and checks the path through the unknown-sources permission screen.
 * It also checks that mining stops first and that Android's outcome is reported.
 */
package ai.pearl.arm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** App update from the Advanced section, against the web stand-in's latest.json and APK. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final AndroidHost host = new AndroidHost();

    @After public void close() { host.close(); }

    private void downloadVerified() throws Exception {
        host.launch();
        host.tap("Advanced settings");
        assertTrue(host.until(() -> host.screen().contains("Update available: 1.0.1 (2)."), 10));
        File apk = new File(AndroidHost.STUBS, "web/generated/update.apk");
        byte[] served = Files.readAllBytes(apk.toPath());
        byte[] tampered = served.clone();
        // XOR with 1 changes a single bit, enough to change the digest while keeping the size.
        tampered[tampered.length / 2] ^= 1;
        try {
            Files.write(apk.toPath(), tampered);
            host.tap("Download update (0 MB)");
            assertTrue(host.until(() -> !AppUpdater.get(host.app).downloading(), 10));
            assertEquals("Update download failed: Downloaded APK checksum differs", AppUpdater.get(host.app).status());
        } finally {
            // Restoring in finally keeps the served APK intact for the retry below and for other
            // tests, even if an assertion fails.
            Files.write(apk.toPath(), served);
        }
        host.tap("Download update (0 MB)");
        host.until(() -> !AppUpdater.get(host.app).downloading(), 10);
        assertEquals("Update verified. Tap Install update. Mining will stop before installation.", AppUpdater.get(host.app).status());
    }

    @Test
    public void checkDownloadAndVerify() throws Exception {
        downloadVerified();
        assertTrue(new File(host.app.getFilesDir(), "updates/ready.apk").isFile());
    }

    @Test
    public void installAfterPermissionStopsMiningAndReportsTheResult() throws Exception {
        downloadVerified();
        host.type(PearlScreenTest.ADDRESS, "prl1" + "q".repeat(40));
        host.tap("Start");
        assertTrue(host.until(() -> SessionState.read(host.app).optBoolean("active"), 10));
        host.tap("Install update");
        // The permission intent is removed from the list so that the later lookup of the last
        // intent finds the install confirmation instead.
        Intent settings = host.external.remove(host.external.size() - 1);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertTrue(host.screen().contains("Allow updates from this app, then return here."));
        host.allowInstalls(true);
        host.returnToApp();
        assertTrue(host.until(() -> host.screen().contains("Confirm the update in Android. Your settings are kept."), 15));
        // Mining must already be stopped by the time Android is asked to confirm the install.
        assertTrue(!SessionState.read(host.app).optBoolean("active"));
        host.installOutcome(true);
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", host.external.get(host.external.size() - 1).getAction());
        assertTrue(host.until(() -> host.screen().contains("Update installed. Open the app to continue."), 5));
    }
}
