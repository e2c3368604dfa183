/*
 * Turns a session statistics JSON object into a multi-line plain-text report. The single entry
 * point `text` reads every field with an `opt*` default, so missing keys print fallbacks instead
 * of failing. The static helpers keep numbers in US formatting whatever the device locale.
 * Sections appear in a fixed order: identity and configuration, per-contribution counts and rates,
 * engine split, share outcomes, pool and preparation metrics, and battery and thermal readings.
 */
package ai.pearl.arm;

import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

final class SessionReport {
    /**
     * Always uses two decimals with a dot separator, so 3.14159 prints as "3.14" even on locales
     * that use a comma.
     */
    private static String decimal(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Adds US thousands grouping, so 1234567 prints as "1,234,567".
     */
    private static String integer(long value) {
        return NumberFormat.getIntegerInstance(Locale.US).format(value);
    }

    /**
     * Maps an index from 0 to 6 to a label, so 3 gives "severe". Negative or larger values,
     * including the -1 default passed from the report, give "unavailable".
     */
    private static String thermal(int status) {
        String[] statuses = {"normal", "light", "moderate", "severe", "critical", "emergency", "shutdown"};
        return status >= 0 && status < statuses.length ? statuses[status] : "unavailable";
    }

    static String text(JSONObject stats) {
        // Only the presence of `started_elapsed` decides whether any report is built. A JSON
        // object without that key, such as an empty one, yields just this sentence.
        if (!stats.has("started_elapsed")) return "No recorded session.";
        long tiles = stats.optLong("tiles", 0);
        // Prefers `work_seconds`, falls back to `elapsed_seconds`, then to 0. The result drives
        // both the printed computation time and the searches-per-second figure.
        double seconds = stats.optDouble("work_seconds", stats.optDouble("elapsed_seconds", 0.0));
        StringBuilder out = new StringBuilder();
        out.append("Nacre Android Miner · Session report\n\n");
        out.append("Identity: ").append(stats.optBoolean("merge_enabled", false) ? "PEARL + NOCK" : "PEARL").append("\n");
        out.append("Personal worker: ").append(stats.optString("personal_worker", "worker")).append("; developer worker: devfee\n");
        if (stats.optBoolean("merge_enabled", false)) {
            out.append("NOCK address: ").append(stats.optString("nock_address")).append("\n");
            out.append("NOCK: shares and rewards associated by the compatible pool.\n");
        }
        out.append("Status: ").append(stats.optString("status", "Stopped")).append("\n");
        if (stats.optBoolean("diagnostic", false)) {
            out.append("DIAGNOSTIC: personal phase ")
                    .append(stats.optInt("diagnostic_user_quantum_seconds"))
                    .append("s, maximum developer contribution ")
                    .append(stats.optInt("diagnostic_developer_seconds"))
                    .append("s. Results are separate from production timings.\n");
        }
        out.append("Pool: ").append(stats.optString("pool", "pool.example:3361")).append("\n");
        out.append("Requested duration: ").append(stats.optBoolean("continuous", false) ? "Always (until stopped or interrupted by Android)" : stats.optInt("requested_seconds", 0) + " s").append("\n");
        // Basis points are divided as integers, so the whole-percent part is kept. The default 200
        // prints "2", and 250 would also print "2".
        out.append("Developer fee: ").append(stats.optInt("fee_rate_bps", 200) / 100).append(" % of completed work\n");
        out.append("Personal: ").append(integer(stats.optLong("user_tiles", 0))).append(" searches, ").append(integer(stats.optLong("user_accepted", 0))).append(" accepted shares\n");
        out.append("Contribution: ").append(integer(stats.optLong("dev_tiles", 0))).append(" searches, ").append(integer(stats.optLong("dev_accepted", 0))).append(" accepted shares\n");
        for (String contribution : new String[] {"user", "dev"}) {
            double accountedSeconds = stats.optDouble(contribution + "_work_seconds", 0.0);
            long contributionTiles = stats.optLong(contribution + "_tiles", 0);
            // Each search is counted as 1,048,576 hashes, and the total is divided by seconds and
            // then by 10^9 for GH/s. For example, 2000 searches over 10 s give 2,097,152,000 / 10
            // / 10^9 ≈ 0.21 GH/s. Zero or missing seconds give 0 instead of dividing by zero.
            double hashrate = accountedSeconds > 0.0 ? contributionTiles * 1_048_576.0 / accountedSeconds / 1_000_000_000.0 : 0.0;
            out.append("user".equals(contribution) ? "Personal" : "Contribution").append(": ")
                    .append(decimal(hashrate)).append(" GH/s average; shares found / submitted / rejected: ")
                    .append(integer(stats.optLong(contribution + "_found", 0))).append(" / ")
                    .append(integer(stats.optLong(contribution + "_submitted", 0))).append(" / ")
                    .append(integer(stats.optLong(contribution + "_rejected", 0))).append("\n");
        }
        // The line appears only when the count is positive, so sessions without such reservations
        // omit it entirely.
        if (stats.optLong("dev_uncertain_tiles", 0) > 0) {
            out.append("Historical uncertain developer reservations: ").append(integer(stats.optLong("dev_uncertain_tiles"))).append(" searches, not confirmed as computed.\n");
        }
        out.append("The percentage applies to completed searches, excluding network waits. Bounded credit is carried between sessions.\n");
        if (stats.has("fee_status")) out.append("Contribution: ").append(stats.optString("fee_status")).append("\n");
        String engine = stats.optString("engine", "cpu");
        // "all" and "hybrid" get combined labels. Any other engine string is shown upper-cased, so
        // "gpu" prints "GPU".
        String engineText = "all".equals(engine) ? "CPU + GPU + NPU" : "hybrid".equals(engine)
                ? "CPU + GPU" : engine.toUpperCase(Locale.ROOT);
        out.append("Profile: ").append(stats.optBoolean("performance", false) ? "Maximum hashrate" : "Balanced").append("\n");
        out.append("Engines: ").append(engineText);
        // The worker count applies only to engine choices that include the CPU, so a pure "gpu" or
        // "npu" session shows no thread figure.
        if ("cpu".equals(engine) || "all".equals(engine) || "hybrid".equals(engine)) {
            out.append(" · ").append(stats.optInt("threads", 1)).append(" configured CPU workers");
        }
        out.append("\n");
        if (stats.has("kernel")) out.append("Kernel: ").append(stats.optString("kernel")).append("\n");
        out.append("Observed computation time: ").append(decimal(seconds)).append(" s\n");
        out.append("Average hashrate: ").append(decimal(stats.optDouble("average_rate", 0.0))).append(" GH/s\n");
        out.append("Smoothed peak: ").append(decimal(stats.optDouble("peak_rate", 0.0))).append(" GH/s\n");
        out.append("Local PEARL equivalent at rank 128; separate from the pool hashrate estimate.\n");
        out.append("Completed searches: ").append(integer(tiles)).append("\n\n");
        out.append("Local work distribution\n");
        for (String measuredEngine : new String[] {"cpu", "gpu", "npu"}) {
            long value = stats.optLong(measuredEngine + "_tiles", 0);
            // Each engine's share is a percentage of the overall `tiles` total. For example, 750
            // of 1000 gives "75.00 %". A zero total prints 0.00 rather than dividing by zero.
            out.append(measuredEngine.toUpperCase(Locale.ROOT)).append(": ").append(integer(value))
                    .append(" (").append(decimal(tiles > 0 ? value * 100.0 / tiles : 0.0)).append(" %)\n");
        }
        out.append("\nShares found: ").append(integer(stats.optLong("found", 0))).append("\n");
        out.append("Submitted: ").append(integer(stats.optLong("submitted", 0))).append("\n");
        out.append("Accepted: ").append(integer(stats.optLong("accepted", 0))).append("\n");
        out.append("Rejected: ").append(integer(stats.optLong("rejected", 0))).append("\n");
        out.append("Unconfirmed: ").append(integer(stats.optLong("unconfirmed", 0))).append("\n");
        // Completed searches divided by the observed seconds from the `seconds` value above. For
        // example, 500 searches in 4 s give "125.00".
        out.append("Searches per second: ").append(decimal(seconds > 0.0 ? tiles / seconds : 0.0)).append(" local hash/s\n");
        long acknowledgments = stats.optLong("ack_count", 0);
        // Average latency is `ack_total_ms` divided by the count, so the line is skipped when no
        // acknowledgment was recorded.
        if (acknowledgments > 0) {
            out.append("Acknowledgment latency: ").append(decimal(stats.optDouble("ack_total_ms", 0.0) / acknowledgments)).append(" ms average; maximum ").append(decimal(stats.optDouble("ack_max_ms", 0.0))).append(" ms\n");
        }
        // Unconfirmed shares are left out of the denominator. For example, 90 accepted and 10
        // rejected give "90.00 %" regardless of how many are still pending.
        long completedAcknowledgments = stats.optLong("accepted", 0) + stats.optLong("rejected", 0);
        if (completedAcknowledgments > 0) {
            out.append("Confirmed acceptance rate: ").append(decimal(stats.optLong("accepted", 0) * 100.0 / completedAcknowledgments)).append(" %\n");
        }
        JSONObject poolMetrics = stats.optJSONObject("pool_metrics");
        if (poolMetrics != null) {
            out.append("Candidates stale before submission: ").append(poolMetrics.optLong("stale_candidates", 0))
                    .append("; pending-limit drops: ").append(poolMetrics.optLong("pending_limit_dropped", 0)).append("\n");
        }
        out.append("Proof construction: ").append(decimal(stats.optDouble("proof_ms", 0.0))).append(" ms total\n");
        // This line needs both the `effective_workers` key and an engine choice that includes the
        // CPU.
        if (stats.has("effective_workers") && ("cpu".equals(engine) || "hybrid".equals(engine) || "all".equals(engine))) {
            out.append("CPU workers allowed at end: ").append(stats.optInt("effective_workers")).append("; adjustments: ").append(stats.optInt("thermal_adjustments", 0)).append("\n");
        }
        if (stats.has("accelerator_adjustments")) {
            out.append("Accelerator adjustments: ").append(stats.optInt("accelerator_adjustments", 0)).append("\n");
        }
        JSONObject rejectionReasons = stats.optJSONObject("rejection_reasons");
        if (rejectionReasons != null && rejectionReasons.length() > 0) {
            out.append("Rejection reasons received :\n");
            // Reasons follow the key order of the JSON object's iterator, so which eight appear
            // depends on that order.
            Iterator<String> reasons = rejectionReasons.keys();
            // At most eight reasons are listed.
            for (int listed = 0; reasons.hasNext() && listed < 8; ++listed) {
                String reason = reasons.next();
                out.append("• ").append(reason).append(": ").append(rejectionReasons.optInt(reason, 0)).append("\n");
            }
        }
        out.append("\nPreparations completed: ").append(stats.optInt("preparations", 0));
        if (stats.has("preparation_seconds")) out.append(" · ").append(decimal(stats.optDouble("preparation_seconds"))).append(" s total");
        if (stats.has("prepare_mode")) out.append(" (").append(stats.optString("prepare_mode")).append(")");
        out.append("\nReconnects: ").append(stats.optInt("reconnects", 0)).append("\n");
        JSONObject bCache = stats.optJSONObject("b_cache");
        // Capacity is converted from bytes to MiB, so 67,108,864 bytes print as "64.00". A zero or
        // missing capacity skips the line.
        if (bCache != null && bCache.optLong("capacity_bytes", 0) > 0) {
            out.append("B cache (last observed job): ").append(decimal(bCache.optLong("capacity_bytes", 0) / 1_048_576.0)).append(" MiB capacity, ").append(integer(bCache.optLong("hits", 0))).append(" reuses, ").append(integer(bCache.optLong("misses", 0))).append(" fills\n");
        }
        // Only `battery_c` is tested. The start and maximum temperatures are read from their own
        // keys without defaults.
        if (stats.has("battery_c")) {
            out.append("\nBattery: ").append(decimal(stats.optDouble("battery_start_c"))).append(" → ").append(decimal(stats.optDouble("battery_c"))).append(" °C; maximum ").append(decimal(stats.optDouble("battery_max_c"))).append(" °C\n");
        }
        out.append("Maximum thermal status: ").append(thermal(stats.optInt("thermal_max", -1))).append("\n");
        if (stats.has("plugged")) out.append("External power: ").append(stats.optBoolean("plugged") ? "yes" : "no").append("\n");
        if (stats.has("battery_current_ua")) out.append("Battery current at last sample: ").append(stats.optInt("battery_current_ua")).append(" \u00b5A\n");
        out.append("Battery current does not measure total phone power, especially while plugged in.\n");
        // For stopped sessions, a final line says whether the counters come from the engine's
        // final report or from the last periodic sample.
        if (!stats.optBoolean("active", false)) {
            out.append(stats.optBoolean("final_counters", false) ? "Final engine counters received.\n" : "Counters from the last available sample.\n");
        }
        if (stats.has("error_message")) out.append("Error received: ").append(stats.optString("error_message")).append("\n");
        return out.toString();
    }
}
