package ai.pearl.arm;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The daily estimate from the web stand-in's calculator and FX data. */
@RunWith(RobolectricTestRunner.class)
public class EstimateTest {
    @Test
    public void displayComputesFromMarketQuotesAndFxRates() {
        AndroidHost host = new AndroidHost();
        EarningsRepository repository = EarningsRepository.get(host.app);
        assertTrue(host.until(() -> repository.display("quantus", 2.0, PoolEndpoint.DEFAULT, false).contains("≈ "), 10));
        // 2 MH/s of 9.5e11 H/s, 12 coins every 12 s at 0.12 USD (0.11 EUR), less 2 % and 1 % fees.
        String estimate = repository.display("quantus", 2.0, PoolEndpoint.DEFAULT, false);
        assertTrue(estimate, estimate.contains("€0.0194") && estimate.contains("$0.0212")
                && estimate.contains("After developer fee and pool fee"));
        host.app.getSharedPreferences("app_language", Context.MODE_PRIVATE).edit().putString("language", "hi").commit();
        assertTrue(host.until(() -> repository.display("quantus", 2.0, "pool.example:3333", false).contains("FX: "), 10));
        estimate = repository.display("quantus", 2.0, "pool.example:3333", false);
        // INR comes from the FX rates (84.1 per USD); a custom pool pays 4 % and its own fee is left out.
        assertTrue(estimate, estimate.contains("₹1.76") && estimate.contains("custom pool fee excluded"));
    }
}
