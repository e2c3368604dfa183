/*
 * Adds an Android CPU power estimate to a status JSON object. From API level 35 an Api35 sampler
 * finds CPU energy consumer monitors through SystemHealthManager, requests their cumulative energy
 * at most every five seconds and turns consecutive readings into watts with PowerMath; results
 * arrive asynchronously and are kept as the latest Reading. sample() polls, then writes the
 * reading's status and, when it is finite and at most 15 seconds old, its watts and timestamp.
 * close() stops later callbacks from changing state.
 */
package ai.pearl.arm;

import android.content.Context;
import android.os.Build;
import android.os.OutcomeReceiver;
import android.os.PowerMonitor;
import android.os.PowerMonitorReadings;
import android.os.SystemClock;
import android.os.health.SystemHealthManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

final class PowerTelemetry implements AutoCloseable {
    /**
     * Serves both as the maximum age of a published reading and as the limit for an unanswered
     * request.
     */
    private static final long READING_TIMEOUT_MS = 15_000L;
    private interface CpuSampler extends AutoCloseable {
        void poll(long nowMs);
        Reading reading();
        @Override void close();
    }
    private static final class Reading {
        final double watts; final long timestamp; final String status;
        Reading(double watts, long timestamp, String status) {
            this.watts = watts;
            this.timestamp = timestamp;
            this.status = status;
        }
    }
    /**
     * Stays null below API 35 or when Api35 cannot be built, which sample() reports as
     * unavailable.
     */
    private CpuSampler sampler;

    PowerTelemetry(Context context) {
        if (Build.VERSION.SDK_INT >= 35) {
            // Construction failures, including linkage errors, leave sampler null instead of
            // propagating.
            try { sampler = new Api35(context.getApplicationContext()); }
            catch (RuntimeException | LinkageError ignored) {}
        }
    }

    void sample(JSONObject status) {
        long now = SystemClock.elapsedRealtime();
        // Previous values are removed first so a stale figure never survives a sample without a
        // fresh reading.
        status.remove("cpu_power_w");
        status.remove("cpu_power_sample_elapsed");
        status.remove("cpu_power_source");
        if (sampler == null) {
            try { status.put("cpu_power_status", "CPU energy API unavailable"); }
            catch (Exception ignored) {}
            return;
        }
        // poll only starts an asynchronous request; the reading below is whatever the last
        // callback stored.
        try { sampler.poll(now); } catch (RuntimeException | LinkageError ignored) {}
        Reading reading = sampler.reading();
        try
        {
            status.put("cpu_power_status", reading.status);
            // Readings stamped later than now are dropped; one stamped at 100,000 ms is published
            // at now = 110,000 but not at 116,000.
            if (Double.isFinite(reading.watts) && reading.timestamp <= now
                    && now - reading.timestamp <= READING_TIMEOUT_MS) {
                status.put("cpu_power_w", reading.watts)
                    .put("cpu_power_sample_elapsed", reading.timestamp)
                    .put("cpu_power_source", "Android CPU energy consumer estimate");
            }
        } catch (Exception ignored) {}
    }

    @Override public void close() {
        if (sampler != null) sampler.close();
    }

    private static final class Api35 implements CpuSampler {
        private final Context context;
        private final SystemHealthManager manager;
        private final Executor executor;
        private final ArrayList<PowerMonitor> selected = new ArrayList<>();
        /**
         * Per monitor name, the {microjoules, millis} baseline that the next reading is compared
         * with.
         */
        private final HashMap<String, long[]> previous = new HashMap<>();
        private boolean closed;
        private boolean initialized;
        /**
         * pending is set while a request is outstanding; pendingAt records when it began, for the
         * timeout in poll.
         */
        private boolean pending;
        private long pendingAt;
        private long lastPoll;
        private Reading result;

        Api35(Context context) {
            this.context = context;
            manager = context.getSystemService(SystemHealthManager.class);
            // Discovery and readings callbacks are both delivered through the main executor.
            executor = context.getMainExecutor();
            result = new Reading(Double.NaN, 0, "Discovering CPU energy counters");
            // Without the service the sampler counts as initialized with nothing selected, so poll
            // never sends a request.
            if (manager == null) {
                initialized = true;
                result = new Reading(Double.NaN, 0, "CPU energy API unavailable");
                return;
            }
            pending = true;
            pendingAt = SystemClock.elapsedRealtime();
            manager.getSupportedPowerMonitors(executor, monitors -> {
                // A callback arriving after close() is ignored so a closed sampler stays empty.
                if (closed) return;
                pending = false; initialized = true;
                if (monitors == null) monitors = Collections.emptyList();
                JSONArray logged = new JSONArray();
                HashSet<String> consumers = new HashSet<>();
                boolean duplicate = false; boolean cpuAggregate = false;
                for (PowerMonitor monitor : monitors) {
                    try {
                        logged.put(new JSONObject().put("name", monitor.getName())
                            .put("type", monitor.getType()));
                    } catch (Exception ignored) {}
                    // Only consumer-type monitors named CPU or CPU/n are selected.
                    if (monitor.getType() == PowerMonitor.POWER_MONITOR_TYPE_CONSUMER
                            && PowerMath.cpuConsumer(monitor.getName())) {
                        if (!consumers.add(monitor.getName())) duplicate = true;
                        selected.add(monitor); cpuAggregate |= "CPU".equals(monitor.getName());
                    }
                }
                // Prefer the aggregate CPU counter; duplicated names make the selection ambiguous.
                if (cpuAggregate) selected.removeIf(m -> !"CPU".equals(m.getName()));
                if (duplicate) selected.clear();
                result = new Reading(Double.NaN, 0, selected.isEmpty()
                    ? "No CPU energy counters exposed" : "Waiting for two CPU energy samples");
                try {
                    AppLogs.get(this.context.getFilesDir()).mining(new JSONObject()
                        .put("event", "power_monitor_capabilities")
                        .put("monitors", logged)
                        .put("cpu_selected", selected.size()).toString());
                } catch (Exception ignored) {}
                // A request is made as soon as discovery finishes instead of waiting for the next
                // sample.
                poll(SystemClock.elapsedRealtime());
            });
        }

        @Override public Reading reading() { return result; }

        @Override public void poll(long nowMs) {
            if (closed) return;
            if (pending) {
                // A request unanswered for over 15 seconds is abandoned so polling can resume;
                // before that, poll waits.
                if (nowMs - pendingAt > READING_TIMEOUT_MS) {
                    pending = false;
                    result = new Reading(Double.NaN, 0, "CPU energy request timed out");
                } else {
                    return;
                }
            }
            // Requests are limited to one per five seconds; lastPoll starts at 0, so on usual
            // elapsedRealtime values the first request after discovery is not delayed.
            if (!initialized || selected.isEmpty() || nowMs - lastPoll < 5_000L) return;
            pending = true; lastPoll = nowMs; pendingAt = nowMs;
            try {
                manager.getPowerMonitorReadings(selected, executor,
                        new OutcomeReceiver<PowerMonitorReadings, RuntimeException>() {
                    @Override public void onResult(PowerMonitorReadings readings) {
                        if (closed) return;
                        pending = false;
                        try {
                            long oldest = Long.MAX_VALUE; boolean ok = true; double total = 0;
                            for (PowerMonitor monitor : selected) {
                                String name = monitor.getName();
                                long microjoules = readings.getConsumedEnergy(monitor);
                                long millis = readings.getTimestampMillis(monitor);
                                long[] old = previous.get(name);
                                // The baseline advances only for a later timestamp or a counter
                                // that went backwards; a repeated timestamp keeps the older
                                // baseline so the next delta spans a real interval.
                                if (old == null || millis > old[1] || microjoules < old[0]) {
                                    previous.put(name, new long[] {microjoules, millis});
                                }
                                // A monitor's first reading only seeds its baseline and yields
                                // NaN.
                                double watts = old == null ? Double.NaN :
                                    PowerMath.cpuWatts(old[0], old[1], microjoules, millis);
                                // One monitor without a valid delta invalidates the whole total
                                // rather than reporting a partial sum.
                                if (!Double.isFinite(watts)) ok = false; else total += watts;
                                // The reading carries the oldest monitor timestamp, so freshness
                                // is judged by the least recent counter.
                                oldest = Math.min(oldest, millis);
                            }
                            // A valid total replaces the result; otherwise a previous finite
                            // estimate is kept until it is more than 15 seconds old.
                            if (ok && total <= 200) {
                                result = new Reading(total, oldest, "CPU energy estimate");
                            } else if (!Double.isFinite(result.watts) || SystemClock.elapsedRealtime()
                                    - result.timestamp > READING_TIMEOUT_MS) {
                                result = new Reading(Double.NaN, 0, "Waiting for fresh CPU energy samples");
                            }
                        } catch (RuntimeException ignored) {
                            result = new Reading(Double.NaN, 0, "CPU energy readings unavailable");
                        }
                    }
                    @Override public void onError(RuntimeException error) {
                        if (closed) return;
                        pending = false;
                        result = new Reading(Double.NaN, 0, "CPU energy readings unavailable");
                    }
                });
            } catch (RuntimeException | LinkageError ignored) {
                // A synchronous failure clears pending so a later poll can try again once five
                // seconds have passed.
                pending = false;
                result = new Reading(Double.NaN, 0, "CPU energy readings unavailable");
            }
        }

        @Override public void close() {
            // Clearing selected also stops further requests, since poll returns early when closed
            // or when nothing is selected.
            closed = true; selected.clear(); previous.clear();
        }
    }
}
