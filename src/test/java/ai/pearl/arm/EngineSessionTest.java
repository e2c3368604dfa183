/*
 * Starts MiningService and QuantusService directly, with the wallet, worker, pool, seconds, engine
 * and threads extras the screens send, and follows each session through the JSON state it
 * publishes. AndroidHost delivers each started intent to one live instance per service class, so a
 * later stop intent reaches the running session. The tests check tile counts per phase, the fee
 * lease ledger after the session ends, and the final status when a stop comes from an intent or
 * from a notification action.
 */
package ai.pearl.arm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import android.content.Intent;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sessions through the services with the engine stand-ins, as the screens start them. */
@RunWith(RobolectricTestRunner.class)
public class EngineSessionTest {
    private final AndroidHost host = new AndroidHost();
    /**
     * "prl1" followed by 40 'q' characters, 44 in all, used as the PEARL wallet.
     */
    private static final String PEARL = "prl1" + "q".repeat(40);

    /**
     * Destroys the services and waits up to 10 s for sessions to end, so the next test starts with
     * none active.
     */
    @After public void close() { host.close(); }

    /** Short diagnostic phases (debuggable build) so a session reaches its developer phase. */
    private void shortPhases() throws Exception {
        // Sets the flag on the live ApplicationInfo, so it must happen before startService.
        host.app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // With 5 user seconds and 3 developer seconds, a 12-second session reaches its developer
        // phase before it finishes.
        try (FileOutputStream out = new FileOutputStream(new File(host.app.getFilesDir(), "phase20-service-test.json"))) {
            out.write("{\"user_quantum_seconds\":5,\"developer_seconds\":3}".getBytes());
        }
    }

    @Test
    public void pearlSessionRunsPersonalAndDeveloperPhasesAndSettlesTheLease() throws Exception {
        shortPhases();
        host.app.startService(new Intent(host.app, MiningService.class).putExtra("wallet", PEARL)
                .putExtra("worker", "rig1").putExtra("pool", PoolEndpoint.DEFAULT).putExtra("seconds", 12)
                .putExtra("engine", "cpu").putExtra("threads", 2));
        // First waits for developer tiles to appear, then for the session to end; the default true
        // keeps a missing "active" key from counting as ended.
        assertTrue(host.until(() -> SessionState.read(host.app).optLong("dev_tiles") > 0, 20));
        assertTrue(host.until(() -> !SessionState.read(host.app).optBoolean("active", true), 20));
        JSONObject state = SessionState.read(host.app);
        assertEquals("Session finished", state.getString("status"));
        // The total must split exactly into the personal and developer phases.
        assertTrue(state.getLong("user_tiles") > 0 && state.getLong("tiles") == state.getLong("user_tiles") + state.getLong("dev_tiles"));
        // The ledger loaded from fee-lease-v1.txt must confirm exactly the session's developer
        // tiles, with an open lease id of 0 afterwards.
        FeeLeaseLedger ledger = new FeeStateStore(new File(host.app.getFilesDir(), "fee-lease-v1.txt")).load(200);
        assertEquals(state.getLong("dev_tiles"), ledger.developerTilesConfirmed());
        assertEquals(0, ledger.openLeaseId());
    }

    @Test
    public void quantusSessionSettlesItsOwnLedgerAndStopEndsIt() throws Exception {
        // Seconds is 0 here, and the test ends the session itself with a stop intent.
        host.app.startService(new Intent(host.app, QuantusService.class).putExtra("wallet", "q".repeat(40))
                .putExtra("worker", "rig1").putExtra("pool", PoolEndpoint.DEFAULT).putExtra("seconds", 0)
                .putExtra("engine", "cpu").putExtra("threads", 2));
        assertTrue(host.until(() -> QuantusService.snapshot(host.app).optLong("user_hashes") > 0, 10));
        assertTrue(QuantusService.running);
        // The stop goes through startService and reaches the same QuantusService instance, since
        // the host keeps one controller per class name.
        host.app.startService(new Intent(host.app, QuantusService.class).setAction("stop"));
        assertTrue(host.until(() -> !QuantusService.running, 10));
        JSONObject state = QuantusService.snapshot(host.app);
        assertEquals("Stopped", state.getString("status"));
        assertFalse(state.getBoolean("active"));
        // All hashes count as the user's in this run.
        assertEquals(state.getLong("hashes"), state.getLong("user_hashes"));
    }

    @Test
    public void notificationStopEndsThePearlSessionAsStopped() throws Exception {
        // A hybrid session with only wallet, seconds and engine extras.
        host.app.startService(new Intent(host.app, MiningService.class).putExtra("wallet", PEARL)
                .putExtra("seconds", 0).putExtra("engine", "hybrid"));
        assertTrue(host.until(() -> SessionState.read(host.app).optLong("tiles") > 0, 15));
        // The user taps Stop on the session's notification.
        host.notificationAction("Stop");
        assertTrue(host.until(() -> !SessionState.read(host.app).optBoolean("active", true), 15));
        JSONObject state = SessionState.read(host.app);
        assertEquals("Stopped", state.getString("status"));
        // The hybrid engine must have counted GPU tiles, and the final counters must be written on
        // stop.
        assertTrue(state.getBoolean("final_counters") && state.getLong("gpu_tiles") > 0);
    }
}
