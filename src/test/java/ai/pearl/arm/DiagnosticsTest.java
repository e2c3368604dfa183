/*
 * Drives the diagnostics in Advanced settings through AndroidHost, as a user would. It checks that
 * a hashrate comparison writes speed-profile.json and that WorkerPolicy then answers from it, and
 * that a running test and a running session each refuse the other. Each test launches the app,
 * opens Advanced settings and taps buttons by their visible text. It waits with host.until, which
 * polls in real time and returns false on timeout. After each test, close tears down the services
 * and activities.
 */
package ai.pearl.arm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The tests and diagnostics section with the engine stand-in's benchmark. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    /**
     * Built per test instance: its constructor resets the app's singletons and the package signer,
     * so it must exist before launch.
     */
    private final AndroidHost host = new AndroidHost();
    /**
     * Kept from open() so the tests can poll updateDiagnosticsBusy() on the very activity the host
     * drives.
     */
    private MainActivity screen;

    @After public void close() { host.close(); }

    /**
     * Advanced settings must be tapped first, because tap only finds views that are currently
     * visible.
     */
    private void open() {
        screen = (MainActivity) host.launch();
        host.tap("Advanced settings");
    }

    @Test
    public void comparisonIsSavedAndDrivesTheAutomaticEngine() throws Exception {
        open();
        host.tap("Compare hashrates");
        // The busy flag clearing marks the comparison's end; if 60 s pass first, until returns
        // false and the test fails.
        assertTrue(host.until(() -> !screen.updateDiagnosticsBusy(), 60));
        File saved = new File(host.app.getFilesDir(), "speed-profile.json");
        JSONObject profile = new JSONObject(new String(Files.readAllBytes(saved.toPath())));
        assertEquals("all", profile.getString("engine"));
        // The saved engine, "all", becomes the automatic engine choice, and the recommended worker
        // count for "all" must equal the saved "workers".
        assertEquals(profile.getString("engine"), WorkerPolicy.bestEngine(host.app));
        assertEquals(profile.getInt("workers"), WorkerPolicy.recommended(host.app, "all"));
        assertEquals(2, WorkerPolicy.gpuStreams(host.app));
        assertTrue(host.screen().contains("Compare hashrates: speed-profile.json · all"));
    }

    @Test
    public void sessionAndInstallAreRefusedWhileATestRunsAndCancelEndsIt() {
        open();
        // Downloading first makes the Install update button appear, so the install refusal can be
        // tried while the test is busy.
        host.tap("Download update (0 MB)");
        assertTrue(host.until(() -> host.screen().contains("[Install update]"), 15));
        host.tap("Compare hashrates");
        assertTrue(screen.updateDiagnosticsBusy());
        host.type(PearlScreenTest.ADDRESS, "prl1" + "q".repeat(40));
        host.tap("Start");
        assertTrue(host.screen().contains("Finish or stop the test before starting a session."));
        // A refused Start sends no service intent, so the host holds no MiningService instance.
        assertNull(host.service(MiningService.class));
        host.tap("Install update");
        assertEquals("Finish diagnostics before installing an update.", AppUpdater.get(host.app).status());
        host.tap("Cancel test");
        assertTrue(host.until(() -> !screen.updateDiagnosticsBusy(), 5));
        // A cancelled comparison must leave no saved profile behind.
        assertFalse(new File(host.app.getFilesDir(), "speed-profile.json").exists());
    }

    @Test
    public void aTestIsRefusedWhileASessionRuns() {
        open();
        host.type(PearlScreenTest.ADDRESS, "prl1" + "q".repeat(40));
        host.tap("Start");
        // Waits until the session state reports active before asking for a test.
        assertTrue(host.until(() -> SessionState.read(host.app).optBoolean("active"), 10));
        host.tap("Test CPU");
        assertFalse(screen.updateDiagnosticsBusy());
        assertTrue(host.screen().contains("Benchmarks interrupt computation. Stop mining before running a test."));
    }
}
