/*
 * Benchmarks CPU, hybrid and combined engine settings through a caller-supplied Runner, three
 * rounds each, and returns a JSON record naming the setting with the highest median throughput.
 * run builds the configuration list from the core count, then each round calls Runner.measure for
 * every configuration in a varied order. Before each measurement it checks thermal status, and
 * afterwards it checks completeness and that the checksum matches the first successful one.
 * Configurations whose measure call throws are recorded and skipped from then on, while any other
 * failed check aborts the whole run. Only configurations with all three samples enter the ranking.
 */
package ai.pearl.arm;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/// Same-domain hashrate comparison of CPU, hybrid and combined configurations.
final class SpeedCalibration {
    /**
     * The caller supplies progress reporting and the actual measurement; measure must return JSON
     * with null error, tiles, checksum and mac_equivalent_G_per_second.
     */
    interface Runner {
        void message(String value);
        JSONObject measure(String engine, int workers, int streams) throws Exception;
    }

    static JSONObject run(Context c, Runner runner) throws Exception {
        final int rounds = 3;
        PowerManager power = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        int cores = Runtime.getRuntime().availableProcessors();
        Set<Integer> threadCounts = new TreeSet<>();
        // The TreeSet removes duplicates and sorts the counts, e.g. 8 cores give {4, 6, 8} and 2
        // cores give {2}.
        threadCounts.add(Math.min(4, cores));
        threadCounts.add(Math.min(32, cores));
        for (int value : new int[]{6, 8}) if (value <= cores) threadCounts.add(value);
        List<String> configurations = new ArrayList<>();
        // Each configuration is encoded as engine:workers:streams and split back apart before
        // measuring; CPU runs always use one stream.
        for (int workers : threadCounts) configurations.add("cpu:" + workers + ":1");
        for (int workers : threadCounts) {
            for (int streams : new int[]{1, 2}) configurations.add("hybrid:" + workers + ":" + streams);
        }
        for (int workers : threadCounts) {
            // On devices with at least six cores the combined engine is tried only with six or
            // more workers; with 8 cores that yields all:6:2 and all:8:2.
            if (workers < 6 && cores >= 6) continue;
            configurations.add("all:" + workers + ":2");
        }

        Map<String, List<Double>> samples = new TreeMap<>();
        Set<String> setupFailures = new HashSet<>();
        JSONArray measurements = new JSONArray();
        JSONArray setupFailureDetails = new JSONArray();
        String expected = null;
        for (int round = 0; round < rounds; round++) {
            List<String> order = new ArrayList<>(configurations);
            // Vary the traversal order from round to round.
            if (round == 1) Collections.reverse(order);
            // Round 0 uses list order, round 1 reverses it, and round 2 rotates it by half its
            // size, e.g. 11 configurations rotated by 5.
            if (round == 2) Collections.rotate(order, order.size() / 2);
            for (String configuration : order) {
                // A configuration that failed setup in an earlier round is not retried.
                if (setupFailures.contains(configuration)) continue;
                // Critical Android thermal status stops the comparison.
                if (power.getCurrentThermalStatus() >= PowerManager.THERMAL_STATUS_CRITICAL)
                    throw new Exception("Critical Android thermal status: comparison stopped");
                String[] parts = configuration.split(":");
                String engine = parts[0];
                int workers = Integer.parseInt(parts[1]);
                int streams = Integer.parseInt(parts[2]);
                runner.message("Hashrate: round " + (round + 1) + "/" + rounds
                        + " · " + engine + " · CPU " + workers + " · GPU streams " + streams);
                JSONObject measurement;
                try {
                    measurement = runner.measure(engine, workers, streams);
                } catch (InterruptedException interrupted) {
                    // An interruption is rethrown rather than logged as a setup failure, so
                    // cancelling stops the whole comparison.
                    throw interrupted;
                } catch (Exception setupFailure) {
                    // A configuration that fails to run is recorded and skipped
                    // in later rounds instead of aborting the whole comparison.
                    setupFailures.add(configuration);
                    setupFailureDetails.put(new JSONObject()
                            .put("configuration", configuration)
                            .put("reason", setupFailure.toString()));
                    runner.message("Unmeasured configuration: " + configuration
                            + " · " + setupFailure);
                    continue;
                }
                if (measurement == null || !measurement.isNull("error")
                        || measurement.optLong("tiles") != 983040)
                    throw new Exception("Incomplete computation: " + configuration);
                String checksum = measurement.getString("checksum");
                // The first valid checksum becomes the reference that every later measurement,
                // from any configuration or round, must equal.
                if (expected == null) expected = checksum;
                else if (!expected.equals(checksum))
                    throw new Exception("Result mismatch: " + configuration);
                double gmac = measurement.getDouble("mac_equivalent_G_per_second");
                // Rejects NaN, infinite, zero and negative rates so the median ranking only
                // compares positive values.
                if (!Double.isFinite(gmac) || gmac <= 0) throw new Exception("Invalid hashrate");
                measurement.put("round", round).put("gpu_streams", streams)
                        .put("thermal_status", power.getCurrentThermalStatus());
                measurements.put(measurement);
                if (!samples.containsKey(configuration)) samples.put(configuration, new ArrayList<>());
                samples.get(configuration).add(gmac);
            }
        }

        JSONArray ranking = new JSONArray();
        String bestConfiguration = null;
        double bestMedian = 0;
        List<JSONObject> entries = new ArrayList<>();
        for (Map.Entry<String, List<Double>> item : samples.entrySet()) {
            // Configurations with fewer than three samples, e.g. after a setup failure in round 2,
            // are left out of the ranking.
            if (item.getValue().size() != rounds) continue;
            Collections.sort(item.getValue());
            // With exactly three sorted samples, index 1 is the median, e.g. 4.5, 3.9, 4.2 sorts
            // to 3.9, 4.2, 4.5 and gives 4.2.
            double median = item.getValue().get(1);
            entries.add(new JSONObject().put("configuration", item.getKey())
                    .put("median_gmac_s", median)
                    .put("min_gmac_s", item.getValue().get(0))
                    .put("max_gmac_s", item.getValue().get(2)));
            // The strict comparison keeps the first of equal medians in the TreeMap's alphabetical
            // key order.
            if (median > bestMedian) {
                bestMedian = median;
                bestConfiguration = item.getKey();
            }
        }
        if (bestConfiguration == null)
            throw new Exception("No configuration completed all three rounds");
        // Sorts by descending median; Collections.sort is stable, so equal medians keep their
        // alphabetical order.
        Collections.sort(entries, (a, b) -> Double.compare(b.optDouble("median_gmac_s"),
                a.optDouble("median_gmac_s")));
        for (JSONObject entry : entries) ranking.put(entry);

        String[] parts = bestConfiguration.split(":");
        // The chosen engine, worker count and stream count are parsed back from the winning key,
        // alongside every sample, the full ranking and the failed configurations.
        return new JSONObject()
                .put("optimization_revision", WorkerPolicy.OPTIMIZATION_REVISION)
                .put("schema", 1)
                .put("algorithm", "cert-v3-k4096-v1")
                .put("validated", true)
                // A throughput ranking is not a stability certification.
                .put("stability_validated", false)
                .put("kind", "maximum-throughput-comparison")
                .put("model", Build.MODEL)
                .put("soc", Build.VERSION.SDK_INT >= 31 ? Build.SOC_MODEL : Build.HARDWARE)
                .put("fingerprint", Build.FINGERPRINT)
                .put("engine", parts[0])
                .put("workers", Integer.parseInt(parts[1]))
                .put("gpu_streams", Integer.parseInt(parts[2]))
                .put("median_gmac_s", bestMedian)
                .put("samples", measurements)
                .put("ranking", ranking)
                .put("failures", setupFailureDetails)
                .put("scope", "Three equal-domain local runs per configuration,"
                        + "983040 searches each; plugin startup included; excludes "
                        + "pool/proofs/commitment preparation; Android system throttling active; "
                        + "no proactive worker/GPU reduction");
    }
}
