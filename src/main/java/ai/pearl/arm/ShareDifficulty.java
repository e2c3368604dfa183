/*
 * Validates a user-entered share difficulty and returns its normalized decimal text. An empty
 * string means the pool default.
 */
package ai.pearl.arm;

import java.math.BigDecimal;

final class ShareDifficulty {
    static String parse(String value) {
        String input = value == null ? "" : value.trim();
        if (input.isEmpty()) return "";
        // The pattern rejects signs, exponents and more than twelve fraction digits, so "-1" and
        // "1e3" both fail here.
        if (input.length() > 40 || !input.matches("[0-9]+(?:\\.[0-9]{1,12})?")) {
            throw new IllegalArgumentException("Share difficulty: enter a positive number, or leave empty for pool default.");
        }
        BigDecimal difficulty = new BigDecimal(input);
        // The signum check rejects zero values such as "0.000", which pass the pattern.
        if (difficulty.signum() <= 0 || difficulty.compareTo(new BigDecimal("9007199254740991")) > 0) {
            throw new IllegalArgumentException("Share difficulty is out of range.");
        }
        // For example, "0012.500" returns "12.5", and "100" stays "100" rather than "1E+2".
        return difficulty.stripTrailingZeros().toPlainString();
    }
}
