/*
 * Static timing rules: bounds for diagnostic runs, and how many seconds of a run go to user work
 * at a fee of 200 or 400 bps.
 */
package ai.pearl.arm;

final class FeeSchedule {
    private FeeSchedule() {}

    static void validateDiagnostic(int seconds, int samples) {
        if (seconds < 5 || seconds > 60 || samples < 1 || samples > 15) throw new IllegalArgumentException("Diagnostic timing out of range");
    }

    static int userSeconds(int feeBps, int runSeconds) {
        return userSeconds(feeBps, runSeconds, true, false);
    }

    static int userSeconds(int feeBps, int runSeconds, boolean cap, boolean first) {
        if (feeBps != 200 && feeBps != 400) throw new IllegalArgumentException("Fee rate");
        if (runSeconds <= 0) return 0;
        if (first && runSeconds >= 120) return 10;
        if (cap) return Math.min(runSeconds, feeBps == 200 ? 49 * 60 : 24 * 60);
        if (runSeconds < 120) return runSeconds;
        // The developer share is the fee's seconds rounded up plus 15, at most 60. For example,
        // 600 s at 200 bps gives 12 + 15 = 27, leaving 573 user seconds.
        int developer = Math.min(60, (runSeconds * feeBps + 9_999) / 10_000 + 15);
        return Math.max(1, runSeconds - developer);
    }
}
