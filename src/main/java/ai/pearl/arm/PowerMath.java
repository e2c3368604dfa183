/*
 * Pure helpers that turn energy counters, or battery current and voltage, into watts and watts
 * into rate per watt, returning NaN for any input they treat as implausible so callers can test
 * the result with Double.isFinite.
 */
package ai.pearl.arm;

/** Pure power formulas. */
final class PowerMath {
    static double cpuWatts(long oldMicrojoules, long oldMillis, long newMicrojoules, long newMillis) {
        // Both counters must be non-negative and strictly increasing, so a counter reset or
        // repeated sample yields NaN.
        if (oldMicrojoules < 0 || oldMillis < 0 || newMicrojoules <= oldMicrojoules || newMillis <= oldMillis) {
            return Double.NaN;
        }
        long elapsed = newMillis - oldMillis;
        if (elapsed < 1_000L || elapsed > 30_000L) return Double.NaN;
        // Microjoules divided by milliseconds times 1000 gives watts: 5,000,000 µJ over 2,000 ms
        // is 5e6 / 2e6 = 2.5 W.
        double watts = (newMicrojoules - oldMicrojoules) / (elapsed * 1_000.0);
        return Double.isFinite(watts) && watts > 0.0 && watts <= 200.0 ? watts : Double.NaN;
    }

    static double batteryWatts(int currentMicroAmps, int voltageMillivolts, boolean charging) {
        // Only discharge is measured: charging, non-negative current, Integer.MIN_VALUE and
        // voltages outside 2 to 6 V give NaN.
        if (charging || currentMicroAmps == Integer.MIN_VALUE || currentMicroAmps >= 0
                || voltageMillivolts < 2_000 || voltageMillivolts > 6_000) return Double.NaN;
        // For -500,000 µA at 4,000 mV this is 500,000 × 4,000 / 1e9 = 2.0 W.
        double watts = -(double) currentMicroAmps * voltageMillivolts / 1_000_000_000.0;
        return watts > 0.0 && watts <= 200.0 ? watts : Double.NaN;
    }

    static double perGhs(double ghs, double watts) {
        return Double.isFinite(ghs) && ghs > 0.0 && Double.isFinite(watts) && watts > 0.0
                ? ghs / watts : Double.NaN;
    }

    static boolean cpuConsumer(String name) {
        // Accepts exactly "CPU" or "CPU/" followed by one or more digits.
        return name != null && name.matches("CPU(?:/[0-9]+)?");
    }
}
