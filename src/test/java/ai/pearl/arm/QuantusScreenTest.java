/*
 * Drives the QUANTUS screen through AndroidHost. Each test launches the app, switches to QUANTUS
 * and fills in a payout address that passes the check. It then taps and types by visible label and
 * polls the rendered screen text. One test runs a session from Start through Stop to a saved
 * report. The other checks that a bad address and a running PEARL/NOCK session show up as screen
 * text and leave QuantusService not running.
 */
package ai.pearl.arm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The QUANTUS screen, opened from the PEARL / NOCK screen's page selector. */
@RunWith(RobolectricTestRunner.class)
public class QuantusScreenTest {
    private final AndroidHost host = new AndroidHost();

    @After public void close() { host.close(); }

    private void openQuantus() {
        host.launch();
        host.tap("QUANTUS");
        assertTrue(host.activity() instanceof QuantusActivity);
        // Forty repeated characters pass the address check at Start; the refusal test later
        // overwrites this value to provoke the error.
        host.type("QUANTUS payout address", "q".repeat(40));
    }

    @Test
    public void sessionFromStartToSavedReport() throws Exception {
        openQuantus();
        host.tap("Start");
        assertTrue(host.until(() -> host.screen().contains("Mining in progress"), 10));
        // Waiting until the zero count is gone means the stopped session has at least one found
        // result.
        assertTrue(host.until(() -> !host.screen().contains("Found results: 0"), 10));
        host.tap("Stop");
        assertTrue(host.until(() -> host.screen().contains("--- dialog ---\nSession report\nStopped"), 10));
        host.tap("Save");
        // pickDocument supplies the save target as an in-memory stream, so the saved report is
        // read back from it.
        java.io.ByteArrayOutputStream document = host.pickDocument();
        assertEquals("Report saved", String.valueOf(ShadowToast.getTextOfLatestToast()));
        String report = document.toString("UTF-8");
        assertTrue(report, report.contains("Technical data") && report.contains("\"engine\": \"cpu\""));
    }

    @Test
    public void refusalsReachTheScreen() {
        openQuantus();
        host.type("QUANTUS payout address", "not-an-address");
        host.tap("Start");
        assertTrue(host.until(() -> host.screen().contains("Enter a public QUANTUS payout address."), 5));
        host.tap("PEARL / NOCK");
        // A PEARL session is started first so that QUANTUS Start hits the one-miner-at-a-time
        // refusal.
        host.type(PearlScreenTest.ADDRESS, "prl1" + "q".repeat(40));
        host.tap("Start");
        assertTrue(host.until(() -> SessionState.read(host.app).optBoolean("active"), 10));
        host.tap("QUANTUS");
        host.type("QUANTUS payout address", "q".repeat(40));
        host.tap("Start");
        assertTrue(host.until(() -> host.screen().contains("Stop PEARL/NOCK before starting QUANTUS."), 5));
        assertFalse(QuantusService.running);
    }
}
