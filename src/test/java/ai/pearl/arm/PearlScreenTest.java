/*
 * Drives the PEARL / NOCK screen through AndroidHost by typing, selecting and tapping visible
 * views. It covers a full session with its report dialog, refusal of an empty address, the
 * battery-draw line, a thermal refusal and pause, and log export. Several assertions match
 * host.screen() text directly: buttons appear in brackets, and an open dialog follows a "---
 * dialog ---" line.
 */
package ai.pearl.arm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import android.os.PowerManager;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The PEARL / NOCK screen driven as a user would, with the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PearlScreenTest {
    private final AndroidHost host = new AndroidHost();
    /**
     * The address field's content description, which type() matches; DiagnosticsTest uses it too.
     */
    static final String ADDRESS = "PEARL or PEARL+NOCK address";

    @After public void close() { host.close(); }

    @Test
    public void sessionFromStartToReport() throws Exception {
        host.launch();
        // The PEARL and NOCK addresses are joined by '+'.
        host.type(ADDRESS, "prl1" + "q".repeat(40) + "+" + MiningIdentity.DEVELOPER_NOCK);
        host.tap("Start");
        assertTrue(host.until(() -> host.screen().contains("Mining in progress"), 10));
        // Waits until the share counter has moved past 0.
        assertTrue(host.until(() -> !host.screen().contains("Your shares found: 0"), 10));
        assertTrue(SessionState.read(host.app).getBoolean("merge_enabled"));
        host.tap("Stop");
        // Matches a showing dialog whose first texts are "Session report" and "Stopped".
        assertTrue(host.until(() -> host.screen().contains("--- dialog ---\nSession report\nStopped"), 10));
        host.tap("Close");
        host.tap("Details");
        assertTrue(host.screen(), host.screen().contains("Identity: PEARL + NOCK"));
    }

    @Test
    public void emptyAddressIsRefusedAndStartsNothing() {
        host.launch();
        host.tap("Start");
        // Pumping first lets any started service be delivered, so the null check below means
        // nothing started.
        host.pump(0.5);
        assertTrue(host.screen().contains("Missing PEARL address."));
        assertNull(host.service(MiningService.class));
        assertFalse(SessionState.read(host.app).has("started_elapsed"));
    }

    /** Opens the app and starts a Balanced PEARL session. */
    private void startBalanced() {
        host.launch();
        host.type(ADDRESS, "prl1" + "q".repeat(40));
        host.tap("Advanced settings");
        // Selector positions count from 0.
        host.select("Priority", 1);
        host.tap("Start");
    }

    @Test
    public void powerLineShowsTheBatteryDrawOfABalancedSession() {
        // The host reports -450000 µA and 3900 mV, and 0.45 A × 3.9 V = 1.755 W, shown as 1.76 W.
        startBalanced();
        // 450 mA at 3.9 V, over the session's own rate.
        assertTrue(host.until(() -> host.screen().matches("(?s).*\nBattery draw: 1\\.76 W · W/\\(GH/s\\): [0-9]+\\.[0-9]{2}\n.*"), 15));
    }

    @Test
    public void heatRefusesAStartAndPausesABalancedSession() {
        // Critical status at 45 °C is set before launch, so the first Start is refused.
        host.heat(PowerManager.THERMAL_STATUS_CRITICAL, 45);
        startBalanced();
        assertTrue(host.screen().contains("Let the phone cool down before starting."));
        assertNull(host.service(MiningService.class));
        // A new sticky battery broadcast replaces the hot one, so the next Start is allowed.
        host.heat(PowerManager.THERMAL_STATUS_NONE, 31);
        host.tap("Start");
        assertTrue(host.until(() -> host.screen().contains("Mining in progress"), 10));
        // Severe status at 42 °C during the session must pause it and show the report dialog.
        host.heat(PowerManager.THERMAL_STATUS_SEVERE, 42);
        assertTrue(host.until(() -> host.screen().contains("--- dialog ---\nSession report\nPaused: high temperature"), 10));
    }

    @Test
    public void logsExportThroughTheDocumentPicker() throws Exception {
        host.launch();
        host.tap("Advanced settings");
        host.tap("Export logs");
        // Written after the export request but before the picker answers, so the exported document
        // must include it.
        AppLogs.get(host.app.getFilesDir()).mining("exported line");
        ByteArrayOutputStream document = host.pickDocument();
        // pickDocument has already waited for a new toast, so the latest toast reports the export
        // result.
        assertEquals("Logs saved", String.valueOf(ShadowToast.getTextOfLatestToast()));
        assertTrue(document.toString("UTF-8").contains("exported line"));
    }
}
