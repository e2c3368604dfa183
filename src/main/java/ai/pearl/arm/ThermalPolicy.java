package ai.pearl.arm;

/// Pure decision logic for the thermal worker limit.
final class ThermalPolicy {

    /// Caps the worker count by thermal status or temperature.
    static int ceiling(int maximum, int status, double temperature) {
        // For example, with maximum 8, status 0 and 39 degrees, the result is 4; at 40 degrees it
        // is 2.
        if (status >= 2 || temperature >= 40) return Math.min(maximum, 2);
        if (status >= 1 || temperature >= 38) return Math.min(maximum, 4);
        return maximum;
    }

    /// A lower thermal ceiling is applied immediately. An increase requires
    /// status 0, a temperature below 36.5 and at least six stable samples.
    static int next(int maximum, int current, int status, double temperature, int stableSamples) {
        int ceiling = ceiling(maximum, status, temperature);
        // A ceiling below the current count applies at once, including when maximum itself is
        // lower than current.
        if (ceiling < current) return ceiling;
        if (status == 0 && temperature < 36.5
                && stableSamples >= 6) return ceiling;
        return current;
    }
}
