/*
 * Configures how a native worker process runs on this device, using JSON profiles that are
 * accepted only when they match the running hardware and build. speedProfile and optimizations
 * load profile JSON from app files or assets and reject any profile whose identity fields or
 * optimization revision differ; when nothing is accepted, every getter falls back to its default.
 * Small validators reduce each tuning value to a fixed set of allowed values. configureNative
 * reads --engine and --threads from a ProcessBuilder's command, fills its environment with PEARL_
 * variables, and may swap the command's first element for an engine-specific library. selftest
 * runs the JSON-only helpers against built-in objects and throws on the first unexpected result.
 */
package ai.pearl.arm;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state: every member is static, and each getter that takes a Context re-reads
 * its JSON source on every call instead of caching it.
 */
final class WorkerPolicy {
    /**
     * A profile must carry this value as "optimization_revision" before speedProfile or
     * optimizations will use it. prepareMode, gpuStreams and recommended read cpu-profile.json
     * with matches alone, so they do not apply this revision check.
     */
    final static int OPTIMIZATION_REVISION = 18;

    /**
     * A missing field reads as 0, so a profile without "optimization_revision" is refused while
     * the constant is 18.
     */
    static boolean revisionMatches(JSONObject value) {
        return value.optInt("optimization_revision", 0) == OPTIMIZATION_REVISION;
    }

    /**
     * Identity gate shared by every profile reader. On API 31 and later the SoC is compared with
     * Build.SOC_MODEL, and on earlier versions with Build.HARDWARE. The workers count must lie in
     * 1..32 inclusive; a missing count reads as 0 and is refused.
     */
    static boolean matches(JSONObject value) {
        return value.optInt("schema", 0) == 1 &&
                value.optBoolean("validated", false) &&
                value.optString("algorithm").equals("cert-v3-k4096-v1") &&
                value.optString("model").equals(Build.MODEL) &&
                value.optString("soc").equals(Build.VERSION.SDK_INT >= 31 ? Build.SOC_MODEL : Build.HARDWARE) &&
                value.optString("fingerprint").equals(Build.FINGERPRINT) &&
                value.optInt("workers", 0) >= 1 &&
                value.optInt("workers", 0) <= 32;
    }

    /**
     * Builds a profile from the current Build values, so it must pass, then mutates one field at a
     * time and expects refusal. After that it exercises the routing and width helpers with
     * hand-made option objects. On success it returns a summary string; any mismatch throws an
     * Exception whose message names the check.
     */
    static String selftest() throws Exception {
        JSONObject profile = new JSONObject()
                .put("schema", 1).put("algorithm", "cert-v3-k4096-v1").put("validated", true)
                .put("model", Build.MODEL)
                .put("soc", Build.VERSION.SDK_INT >= 31 ? Build.SOC_MODEL : Build.HARDWARE)
                .put("fingerprint", Build.FINGERPRINT).put("workers", 4);
        if (!matches(profile)) throw new Exception("Current hardware profile refused");
        // Each identity field is overwritten and then put back, so every later check starts again
        // from an accepted profile.
        for (String field : new String[] {"model", "soc", "fingerprint", "algorithm"}) {
            Object old = profile.get(field);
            profile.put(field, "different");
            if (matches(profile)) throw new Exception("Profile" + "e mismatch accepted: " + field);
            profile.put(field, old);
        }
        // 33 is one past the upper bound of 32 that matches allows.
        profile.put("workers", 33);
        if (matches(profile)) throw new Exception("Worker bound ignored");
        // workers goes back to a valid 4 so that only the schema change can cause the refusal.
        profile.put("workers", 4).put("schema", 2);
        if (matches(profile)) throw new Exception("Schema mismatch ignored");
        // An empty options object must not ask for any GPU asset variants.
        if (WorkerPolicy.gpuAssetVariants(new JSONObject()))
            throw new Exception("GPU asset defaults");
        JSONObject options = new JSONObject();
        // With no routing keys present, every engine name reports false, including names the
        // router does not recognise.
        for (String engine : new String[] {"cpu", "gpu", "hybrid", "all", "npu", "unknown"})
            if (WorkerPolicy.gpuRoutingValue(options, engine))
                throw new Exception("GPU routing default");
        // With only gpu_rank_routing set, hybrid reads it directly and all falls back to it. gpu
        // reads its own standalone key, and npu is never routed.
        options.put("gpu_rank_routing", true);
        if (!WorkerPolicy.gpuRoutingValue(options, "hybrid") ||
                !WorkerPolicy.gpuRoutingValue(options, "all") ||
                WorkerPolicy.gpuRoutingValue(options, "gpu") || WorkerPolicy.gpuRoutingValue(options, "npu"))
            throw new Exception("GPU rou" + "ting engine dispatch");
        // An explicit gpu_all_rank_routing of false beats the fallback for all. The standalone key
        // turns on gpu only and leaves cpu unrouted.
        options.put("gpu_all_rank_routing", false).put("gpu_standalone_rank_routing", true);
        if (!WorkerPolicy.gpuRoutingValue(options, "hybrid") ||
                WorkerPolicy.gpuRoutingValue(options, "all") ||
                !WorkerPolicy.gpuRoutingValue(options, "gpu") || WorkerPolicy.gpuRoutingValue(options, "cpu"))
            throw new Exception("Independe" + "nt GPU engine overrides");
        // Turning off gpu_rank_routing disables hybrid while gpu stays on, which shows the two
        // keys are read independently.
        options.put("gpu_rank_routing", false);
        if (WorkerPolicy.gpuRoutingValue(options, "hybrid") ||
                !WorkerPolicy.gpuRoutingValue(options, "gpu"))
            throw new Exception("Standalon" + "e GPU routing independence");
        // The rank mode is 0 here because the key is missing, yet the standalone routing flag
        // alone must still request asset variants.
        if (WorkerPolicy.gpuRankMode(options) != 0 || !WorkerPolicy.gpuAssetVariants(options))
            throw new Exception("Routed shaders required even with legacy rank0");
        // The affinity only takes effect for engine all with exactly 8 threads and a workers value
        // of 8. So "spread" is returned for all at 8 threads, and "off" for 4 threads or for
        // hybrid. Rank mode 4 and width 64 are both allowed values.
        JSONObject tuning = new JSONObject().put("workers", 8).put("affinity_all", "spread")
                .put("gpu_rank_specialize", 4).put("npu_wide", 64);
        if (!WorkerPolicy.affinityValue(tuning, "all", 8).equals("spread") ||
                !WorkerPolicy.affinityValue(tuning, "all", 4).equals("off") ||
                !WorkerPolicy.affinityValue(tuning, "hybrid", 8).equals("off") ||
                WorkerPolicy.gpuRankMode(tuning) != 4 || WorkerPolicy.wideValue(tuning, "npu_wide") != 64)
            throw new Exception("Measured " + "tuning dispatch");
        // Each invalid value falls back to its default: the affinity becomes "off", rank mode 3
        // becomes 0, and width 17 becomes 16.
        tuning.put("affinity_all", "invalid").put("gpu_rank_specialize", 3).put("npu_wide", 17);
        if (!WorkerPolicy.affinityValue(tuning, "all", 8).equals("off") ||
                WorkerPolicy.gpuRankMode(tuning) != 0 || WorkerPolicy.wideValue(tuning, "npu_wide") != 16)
            throw new Exception("Invalid" + " tuning accepted");
        // Runs the same width checks for the combined key and the standalone key: a missing key
        // gives 16, each allowed width is kept, and every other width collapses to 16.
        for (String field : new String[] {"npu_wide", "npu_standalone_wide"}) {
            tuning.remove(field);
            if (WorkerPolicy.wideValue(tuning, field) != 16)
                throw new Exception("Missing " + "NPU width default");
            // 16 is listed to show that it is kept as well. Because 16 is at most 64, it routes to
            // the "wide" grid variants when wide mode is on.
            for (int width : new int[] {16, 32, 64, 128, 256}) {
                tuning.put(field, width);
                if (WorkerPolicy.wideValue(tuning, field) != width)
                    throw new Exception("Valid NPU width refused: " + width);
                // Widths above 64 (128 and 256) select the p18 library and module, while 16
                // through 64 select the wide ones. With wide mode off, the plain grid pair is
                // chosen for every width.
                boolean largeWidth = width > 64;
                String library = largeWidth ? "/libpearl_hmx_grid_p18.so" :
                        "/libpearl_hmx_grid_wide.so";
                String module = largeWidth ? "libpearl_transcript_hmx_hexkl_p18_skel.so" :
                        "libpearl_transcript_hmx_hexkl_wide_skel.so";
                if (!WorkerPolicy.gridLibrary(true, WorkerPolicy.wideValue(tuning, field)).equals(library) ||
                        !WorkerPolicy.gridModule(true, WorkerPolicy.wideValue(tuning, field)).equals(module) ||
                        !WorkerPolicy.gridLibrary(false, width).equals("/libpearl_hmx_grid.so") ||
                        !WorkerPolicy.gridModule(false, width).equals("libpearl_transcript_hmx_hexkl_grid_skel.so"))
                    throw new Exception("NPU modul" + "e routing: " + width);
            }
            // Covers negatives, zero, and the neighbours on each side of every allowed width. Each
            // of these must come back as 16.
            for (int width : new int[] {-1, 0, 1, 15, 17, 63, 65, 127, 129, 255, 257, 512}) {
                tuning.put(field, width);
                if (WorkerPolicy.wideValue(tuning, field) != 16)
                    throw new Exception("Invalid NPU" + " width accepted: " + width);
            }
        }
        // The two keys are resolved separately: npu_wide 64 gives the wide library, and standalone
        // 256 gives the p18 module.
        tuning.put("npu_wide", 64).put("npu_standalone_wide", 256);
        if (!WorkerPolicy.gridLibrary(true, WorkerPolicy.wideValue(tuning, "npu_wide")).equals(
                "/libpearl_hmx_grid_wide.so") ||
                !WorkerPolicy.gridModule(true, WorkerPolicy.wideValue(tuning, "npu_standalone_wide")).equals(
                        "libpearl_transcript_hmx_hexkl_p18_skel.so"))
            throw new Exception("Independe" + "nt NPU engine routing");
        // The same check with the values swapped, so no key can borrow the other's width.
        tuning.put("npu_wide", 256).put("npu_standalone_wide", 64);
        if (!WorkerPolicy.gridLibrary(true, WorkerPolicy.wideValue(tuning, "npu_wide")).equals(
                "/libpearl_hmx_grid_p18.so") ||
                !WorkerPolicy.gridModule(true, WorkerPolicy.wideValue(tuning, "npu_standalone_wide")).equals(
                        "libpearl_transcript_hmx_hexkl_wide_skel.so"))
            throw new Exception("Independe" + "nt reverse NPU engine routing");
        // Both backends are hmx_grid, with combined width 64 and standalone width 256. Only the
        // npu engine exceeds 64 on its own key, so only npu should get the dedicated p21 library.
        JSONObject wideProfile = new JSONObject().put("npu_wide_enabled", true).put("npu_backend", "hmx_grid")
                .put("npu_standalone_backend", "hmx_grid").put("npu_wide", 64)
                .put("npu_standalone_wide", 256);
        String canonicalNative = "/native/libpearl_cpu.so",
                dedicatedNative = "/native/libpearl_p21_npu.so";
        if (!WorkerPolicy.nativeLibrary(canonicalNative, "/native", wideProfile, "npu").equals(dedicatedNative))
            throw new Exception("Dedicated" + " NPU256 native refused");
        for (String engine : new String[] {"cpu", "gpu", "hybrid", "all"})
            if (!WorkerPolicy.nativeLibrary(canonicalNative, "/native", wideProfile, engine).equals(canonicalNative))
                throw new Exception("Canonical " + "native changed: " + engine);
        // A standalone width of 64 is not above 64, so npu keeps the requested library.
        wideProfile.put("npu_standalone_wide", 64);
        if (!WorkerPolicy.nativeLibrary(canonicalNative, "/native", wideProfile, "npu").equals(canonicalNative))
            throw new Exception("NPU64 " + "native changed");
        // Raising npu_wide to 256 now sends engine all to the dedicated library.
        wideProfile.put("npu_wide", 256);
        if (!WorkerPolicy.nativeLibrary(canonicalNative, "/native", wideProfile, "all").equals(dedicatedNative))
            throw new Exception("Future A" + "LL256 native refused");
        // Any requested path other than the directory plus "/libpearl_cpu.so" comes back
        // unchanged. This includes the dedicated path itself, a library in another directory, and
        // a bare file name.
        wideProfile.put("npu_standalone_wide", 256);
        for (String custom : new String[] {
                "/reference/libpearl_cpu.so", "/native/libpearl_p17_release.so",
                "/native/libpearl_p18_npu.so", "/native/libpearl_p20_npu.so",
                "/native/libpearl_p21_npu.so", "libpearl_cpu.so"})
            for (String engine : new String[] {"npu", "all"})
                if (!WorkerPolicy.nativeLibrary(custom, "/native", wideProfile, engine).equals(custom))
                    throw new Exception("Explicit" + " native overridden");
        // With wide mode off, no swap happens even when the widths and backends qualify.
        wideProfile.put("npu_wide_enabled", false);
        if (!WorkerPolicy.nativeLibrary(canonicalNative, "/native", wideProfile, "npu").equals(canonicalNative) ||
                !WorkerPolicy.nativeLibrary(canonicalNative, "/native", wideProfile, "all").equals(canonicalNative))
            throw new Exception("Disabled" + " wide native changed");
        // Backends other than hmx_grid leave the default library in place.
        wideProfile.put("npu_wide_enabled", true).put("npu_backend", "qnn").put("npu_standalone_backend", "hmx_vtcm");
        if (!WorkerPolicy.nativeLibrary(canonicalNative, "/native", wideProfile, "npu").equals(canonicalNative) ||
                !WorkerPolicy.nativeLibrary(canonicalNative, "/native", wideProfile, "all").equals(canonicalNative))
            throw new Exception("Other NP" + "U backend native changed");
        // The quiet module needs wide mode on, a standalone width of exactly 256 and
        // npu_standalone_quiet true. Otherwise the choice falls through to gridModule.
        JSONObject quietProfile = new JSONObject().put("npu_wide_enabled", true)
                .put("npu_standalone_wide", 256);
        if (!WorkerPolicy.standaloneGridModule(quietProfile).equals("libpearl_transcript_hmx_hexkl_p18_skel.so"))
            throw new Exception("Quiet D" + "SP default changed");
        quietProfile.put("npu_standalone_quiet", true);
        if (!WorkerPolicy.standaloneGridModule(quietProfile).equals("libpearl_transcript_hmx_p19_quiet_skel.so"))
            throw new Exception("Quiet N" + "PU256 refused");
        quietProfile.put("npu_standalone_wide", 64);
        if (!WorkerPolicy.standaloneGridModule(quietProfile).equals("libpearl_transcript_hmx_hexkl_wide_skel.so"))
            throw new Exception("NPU64 " + "DSP changed");
        quietProfile.put("npu_wide_enabled", false).put("npu_standalone_wide", 256);
        if (!WorkerPolicy.standaloneGridModule(quietProfile).equals("libpearl_transcript_hmx_hexkl_grid_skel.so"))
            throw new Exception("Disabled" + " quiet DSP changed");
        // For npu, the standalone keys give width 256 and mode 3, so the dma3 module is chosen.
        // For all, npu_all_dma is missing, reads as 0, and yields null.
        JSONObject dmaProfile = new JSONObject().put("npu_wide_enabled", true).put("npu_backend", "hmx_grid")
                .put("npu_standalone_backend", "hmx_grid").put("npu_wide", 64)
                .put("npu_standalone_wide", 256).put("npu_standalone_dma", 3);
        if (!"libpearl_transcript_hmx_p24_dma3_skel.so".equals(WorkerPolicy.dmaModule(dmaProfile, "npu")) ||
                WorkerPolicy.dmaModule(dmaProfile, "all") != null)
            throw new Exception("Independe" + "nt standalone DMA routing");
        // Engines other than npu and all never get a DMA module.
        for (String engine : new String[] {"cpu", "gpu", "hybrid", "unknown"})
            if (WorkerPolicy.dmaModule(dmaProfile, engine) != null)
                throw new Exception("Non-NPU " + "DMA routing");
        // The combined width is 64, an allowed DMA width, so mode 4 picks the dma4 module.
        dmaProfile.put("npu_all_dma", 4);
        if (!"libpearl_transcript_hmx_p24_dma4_skel.so".equals(WorkerPolicy.dmaModule(dmaProfile, "all")))
            throw new Exception("Combined " + "DMA routing");
        // Only modes 3 and 4 name a module; every other mode, including 0 and negatives, gives
        // null.
        for (int dmaMode : new int[] {-1, 0, 1, 2, 5, 99}) {
            dmaProfile.put("npu_standalone_dma", dmaMode);
            if (WorkerPolicy.dmaModule(dmaProfile, "npu") != null)
                throw new Exception("Unvalida" + "ted DMA mode");
        }
        // Turning wide mode off disables DMA for both engines even though mode 3 is still set.
        dmaProfile.put("npu_standalone_dma", 3).put("npu_wide_enabled", false);
        if (WorkerPolicy.dmaModule(dmaProfile, "npu") != null || WorkerPolicy.dmaModule(dmaProfile, "all") != null)
            throw new Exception("Disabled" + " DMA routing");
        // An older revision must be refused and the current constant accepted.
        tuning.put("optimization_revision", 13);
        if (WorkerPolicy.revisionMatches(tuning))
            throw new Exception("Old optim" + "ization revision accepted");
        tuning.put("optimization_revision", OPTIMIZATION_REVISION);
        if (!WorkerPolicy.revisionMatches(tuning))
            throw new Exception("Current o" + "ptimization revision refused");
        // The coefficient library wins even though npu_wide_enabled is absent, because
        // nativeLibrary checks these flags before the wide-mode gate.
        JSONObject coefficientProfile = new JSONObject().put("npu_standalone_coeff49", true);
        if (!WorkerPolicy.nativeLibrary("libs/libpearl_cpu.so", "libs", coefficientProfile, "npu")
                .equals("libs/libpearl_p49_coeff_npu.so"))
            throw new Exception("Coefficie" + "nt standalone routing");
        for (String engine : new String[] {"cpu", "gpu", "hybrid", "all"})
            if (!WorkerPolicy.nativeLibrary("libs/libpearl_cpu.so", "libs", coefficientProfile, engine)
                    .equals("libs/libpearl_cpu.so"))
                throw new Exception("Coeffici" + "ent engine isolation");
        // "diagnostic" is not the default CPU path, so it is returned as given even with the
        // coefficient flag on.
        if (!WorkerPolicy.nativeLibrary("diagnostic", "libs", coefficientProfile, "npu").equals("diagnostic"))
            throw new Exception("Explicit" + " native selection changed");
        // Each coefficient flag applies only to its own engine: all swaps while npu keeps the CPU
        // library.
        coefficientProfile.put("npu_all_coeff49", true).put("npu_standalone_coeff49", false);
        if (!WorkerPolicy.nativeLibrary("libs/libpearl_cpu.so", "libs", coefficientProfile, "all")
                .equals("libs/libpearl_p49_coeff_npu.so") ||
                !WorkerPolicy.nativeLibrary("libs/libpearl_cpu.so", "libs", coefficientProfile, "npu")
                        .equals("libs/libpearl_cpu.so"))
            throw new Exception("Independe" + "nt coefficient ALL routing");
        // Reached only when every check above has passed.
        return "Profilee identity: current hardware accepted; changed model/SoC/system/algorithm/schema and invalid workers refused.";
    }

    /**
     * The copy in the app's files directory is tried first and the bundled asset second. A missing
     * file, unreadable JSON or a failed identity or revision check on the file falls through to
     * the asset, and null means neither was accepted.
     */
    static JSONObject speedProfile(Context context) {
        // try-with-resources closes the stream, since readProfile reads it but does not close it.
        try (FileInputStream stream = context.openFileInput("speed-profile.json")) {
            JSONObject value = readProfile(stream);
            if (matches(value) && revisionMatches(value)) return value;
        } catch (Exception ignored) {
        }
        try (InputStream stream = context.getAssets().open("speed-profile.json")) {
            JSONObject value = readProfile(stream);
            if (matches(value) && revisionMatches(value)) return value;
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Reads the whole stream into memory in 4096-byte chunks and parses it as UTF-8 JSON. Parse
     * errors propagate to the caller.
     */
    private static JSONObject readProfile(InputStream stream) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = stream.read(buffer)) != -1; ) bytes.write(buffer, 0, count);
        return new JSONObject(bytes.toString("UTF-8"));
    }

    /**
     * If the requested engine is the profile's best "engine", the whole profile is returned.
     * Otherwise the first "ranking" entry whose configuration reads "engine:workers:streams" for
     * that engine gives the settings, so "gpu:6:2" becomes {workers:6, gpu_streams:2}. requested
     * must not be null. Returns null when there is no profile, no table or no usable entry.
     */
    static JSONObject speedSettings(Context context, String requested) {
        JSONObject profile = speedProfile(context);
        if (profile == null) return null;
        String best = profile.optString("engine");
        if (requested.equals(best)) return profile;
        JSONArray table = profile.optJSONArray("ranking");
        if (table == null) return null;
        for (int index = 0; index < table.length(); index++) {
            try {
                String[] parts = table.getJSONObject(index).getString("configuration").split(":");
                // split(":") must give exactly three parts, and the first part must equal the
                // requested engine; otherwise the entry is skipped.
                if (parts.length != 3 || !requested.equals(parts[0])) continue;
                int workers = Integer.parseInt(parts[1]), streams = Integer.parseInt(parts[2]);
                // Out-of-range entries are skipped rather than clamped, and a number that fails to
                // parse is caught below, so the search moves on to the next entry.
                if (workers < 1 || workers > 32 || streams < 1 || streams > 2) continue;
                return new JSONObject().put("workers", workers).put("gpu_streams", streams);
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Only cpu, hybrid and all can be reported. A profile naming gpu, npu or anything else, or no
     * profile at all, gives "cpu".
     */
    static String bestEngine(Context context) {
        JSONObject profile = speedProfile(context);
        String engine = profile == null ? "cpu" : profile.optString("engine", "cpu");
        return Arrays.asList("cpu", "hybrid", "all").contains(engine) ? engine : "cpu";
    }

    /**
     * Unlike speedProfile, reads only the bundled asset. On any failure it returns an empty
     * object, so every caller sees its own default for each key.
     */
    private static JSONObject optimizations(Context context) {
        try (InputStream stream = context.getAssets().open("cpu-profile.json")) {
            JSONObject profile = readProfile(stream);
            if (matches(profile) && revisionMatches(profile)) return profile;
        } catch (Exception ignored) {
        }
        return new JSONObject();
    }

    /**
     * Anything outside off, b and ab, including a missing key, becomes "off".
     */
    static String cpuPack(Context context) {
        String value = optimizations(context).optString("cpu_pack", "off");
        return Arrays.asList("off", "b", "ab").contains(value) ? value : "off";
    }

    static String jobFilter(Context context) {
        return "borrow".equals(optimizations(context).optString("job_filter")) ? "borrow" : "baseline";
    }

    /**
     * Only 16 and 64 pass through; every other value, including a missing one, gives 1.
     */
    static int counterBatch(Context context) {
        int value = optimizations(context).optInt("counter_batch", 1);
        return value == 16 || value == 64 ? value : 1;
    }

    /**
     * Only 4 is honoured; any other value gives 1.
     */
    static int hashBatch(Context context) {
        return optimizations(context).optInt("hash_batch", 1) == 4 ? 4 : 1;
    }

    /**
     * Only 64 is honoured; any other value gives 0, which configureNative treats as no reserve.
     */
    static int npuReserve(Context context) {
        return optimizations(context).optInt("npu_reserve", 0) == 64 ? 64 : 0;
    }

    static boolean gpuUnique(Context context) {
        return optimizations(context).optBoolean("gpu_unique", false);
    }

    static boolean gpuPersistent(Context context) {
        return optimizations(context).optBoolean("gpu_persistent", false);
    }

    /**
     * The vector-load flag counts only when gpu_unique and gpu_persistent are both on as well.
     */
    static boolean gpuVectorLoad(Context context) {
        JSONObject options = optimizations(context);
        return options.optBoolean("gpu_unique", false) && options.optBoolean("gpu_persistent", false)
                && options.optBoolean("gpu_vector_load", false);
    }

    /**
     * Allowed modes are 1, 2 and 4; any other value, such as 3, becomes 0.
     */
    static int gpuRankMode(JSONObject options) {
        int value = options.optInt("gpu_rank_specialize", 0);
        return value == 1 || value == 2 || value == 4 ? value : 0;
    }

    /**
     * gpu and hybrid each read their own key. all reads gpu_all_rank_routing and falls back to
     * gpu_rank_routing only when that key is absent. Every other engine name is never routed.
     */
    static boolean gpuRoutingValue(JSONObject options, String engine) {
        if ("gpu".equals(engine)) return options.optBoolean("gpu_standalone_rank_routing", false);
        if ("hybrid".equals(engine)) return options.optBoolean("gpu_rank_routing", false);
        if ("all".equals(engine)) return options.optBoolean("gpu_all_rank_routing",
                options.optBoolean("gpu_rank_routing", false));
        return false;
    }

    /**
     * True when any rank, noise or routing option is on. copyGpuAssets then copies every shader in
     * the asset folder instead of its fixed list.
     */
    static boolean gpuAssetVariants(JSONObject options) {
        return gpuRankMode(options) > 0 || options.optBoolean("gpu_noise_compact", false) ||
                options.optBoolean("gpu_rank_routing", false) ||
                options.optBoolean("gpu_standalone_rank_routing", false) ||
                options.optBoolean("gpu_all_rank_routing", false);
    }

    static boolean gpuAssetVariants(Context context) {
        return gpuAssetVariants(optimizations(context));
    }

    static boolean npuWideEnabled(Context context) {
        return optimizations(context).optBoolean("npu_wide_enabled", false);
    }

    /**
     * A missing key reads as 16, and any value outside 32, 64, 128 and 256 is also reduced to 16,
     * so 16 is the floor of the result.
     */
    static int wideValue(JSONObject options, String key) {
        int value = options.optInt(key, 16);
        return value == 32 || value == 64 || value == 128 || value == 256 ? value : 16;
    }

    // Only the default CPU library is swapped for an engine-specific build; explicit choices stay.
    static String nativeLibrary(String requested, String nativeDirectory, JSONObject options,
                                       String engine) {
        // The match is an exact string comparison, so with directory "libs" only
        // "libs/libpearl_cpu.so" can be replaced.
        if (!(nativeDirectory + "/libpearl_cpu.so").equals(requested)) return requested;
        // && binds tighter than ||, so each coefficient flag applies only to its own engine. This
        // check comes before the wide-mode gate, so it needs no npu_wide_enabled.
        if ("npu".equals(engine) && options.optBoolean("npu_standalone_coeff49", false) ||
                "all".equals(engine) && options.optBoolean("npu_all_coeff49", false))
            return nativeDirectory + "/libpearl_p49_coeff_npu.so";
        if (!options.optBoolean("npu_wide_enabled", false)) return requested;
        // The standalone engine (npu) reads only the standalone backend and width keys.
        boolean standalone = "npu".equals(engine) &&
                "hmx_grid".equals(options.optString("npu_standalone_backend")) &&
                wideValue(options, "npu_standalone_wide") > 64;
        // The combined engine (all) reads the shared npu_backend and npu_wide keys.
        boolean all = "all".equals(engine) &&
                "hmx_grid".equals(options.optString("npu_backend")) &&
                wideValue(options, "npu_wide") > 64;
        // A width above 64 means 128 or 256, since wideValue returns only 16, 32, 64, 128 or 256.
        return standalone || all ? nativeDirectory + "/libpearl_p21_npu.so" : requested;
    }

    /**
     * The result starts with a slash so that callers can append it straight to a native library
     * directory.
     */
    static String gridLibrary(boolean wideEnabled, int wide) {
        return wideEnabled ? (wide > 64 ? "/libpearl_hmx_grid_p18.so" :
                "/libpearl_hmx_grid_wide.so") : "/libpearl_hmx_grid.so";
    }

    static String gridModule(boolean wideEnabled, int wide) {
        return wideEnabled ? (wide > 64 ?
                "libpearl_transcript_hmx_hexkl_p18_skel.so" :
                "libpearl_transcript_hmx_hexkl_wide_skel.so") :
                "libpearl_transcript_hmx_hexkl_grid_skel.so";
    }

    /**
     * Returns a DMA module name, or null when DMA does not apply. It needs wide mode on, engine
     * npu or all, backend hmx_grid and width 64 or 256 on that engine's own keys, plus a DMA mode
     * of 3 or 4.
     */
    static String dmaModule(JSONObject options, String engine) {
        if (!options.optBoolean("npu_wide_enabled", false)) return null;
        boolean standalone = "npu".equals(engine), all = "all".equals(engine);
        // Read as (neither npu nor all) or (that engine's backend is not hmx_grid), because &&
        // binds tighter than ||.
        if (!standalone && !all || !"hmx_grid".equals(options.optString(
                standalone ? "npu_standalone_backend" : "npu_backend"))) return null;
        int wide = wideValue(options, standalone ? "npu_standalone_wide" : "npu_wide");
        if (wide != 64 && wide != 256) return null;
        int mode = options.optInt(standalone ? "npu_standalone_dma" : "npu_all_dma", 0);
        // The mode is placed into the file name, so mode 3 gives
        // "libpearl_transcript_hmx_p24_dma3_skel.so".
        return mode == 3 || mode == 4 ? "libpearl_transcript_hmx_p24_dma" + mode + "_skel.so" : null;
    }

    /**
     * The quiet module applies only when wide mode is on, the standalone width is 256 and the
     * quiet flag is set. Every other case uses gridModule with the standalone width.
     */
    static String standaloneGridModule(JSONObject options) {
        int wide = wideValue(options, "npu_standalone_wide");
        boolean enabled = options.optBoolean("npu_wide_enabled", false);
        return enabled && wide == 256 && options.optBoolean("npu_standalone_quiet", false) ?
                "libpearl_transcript_hmx_p19_quiet_skel.so" : gridModule(enabled, wide);
    }

    /**
     * Returns "off" unless the engine is all, exactly 8 threads were requested and the profile's
     * workers value is 8. Only then is affinity_all checked against the allowed values.
     */
    static String affinityValue(JSONObject options, String engine, int threads) {
        if (!"all".equals(engine) || threads != 8 || options.optInt("workers", 0) != 8) return "off";
        String value = options.optString("affinity_all", "off");
        return Arrays.asList("off", "spread", "drivers_little").contains(value) ? value : "off";
    }

    static boolean scannerOneA(Context context) {
        return optimizations(context).optBoolean("scanner_one_a", false);
    }

    /**
     * Maps a standalone backend name to its module, or returns null for unknown names. A null
     * backend would throw in the switch, but configureNative passes optString with an "" default.
     * For hmx_grid, configureNative replaces this result with standaloneGridModule.
     */
    static String npuStandaloneModule(String backend) {
        switch (backend) {
            case "hmx_indexed":
                return "libpearl_transcript_hmx_indexed_skel.so";
            case "hmx_grid":
                return "libpearl_transcript_hmx_hexkl_grid_skel.so";
            case "hmx_direct":
                return "libpearl_transcript_hmx_direct_skel.so";
            case "hmx_vtcm":
                return "libpearl_transcript_hmx_vtcm_skel.so";
            case "hmx_cache_hvx":
                return "libpearl_transcript_hmx_cache_hvx_skel.so";
            case "hmx_cache_hvx_vtcm":
                return "libpearl_transcript_hmx_cache_hvx_vtcm_skel.so";
            default:
                return null;
        }
    }

    /**
     * Copies SPIR-V shaders from the assets folder, named after the GPU mode, into a folder of the
     * same name under the files directory. It does nothing unless gpu_unique is on.
     */
    static void copyGpuAssets(Context context) throws IOException {
        if (!gpuUnique(context)) return;
        String source = gpuPersistent(context) ? "gpu_persistent" : "gpu_unique";
        File target = new File(context.getFilesDir(), source);
        // A directory that already exists is reused; the call fails only when one cannot be
        // created.
        if (!target.isDirectory() && !target.mkdirs())
            throw new IOException("GPU asset directory unavailable");
        ArrayList<String> names = new ArrayList<>(Arrays.asList("transcript", "transcript-packed",
                "generate-pairs", "generate-noise", "generate-window"));
        if (gpuVectorLoad(context)) names.add("transcript-packed-vector");
        // When variants are wanted, the fixed list is discarded and every ".spv" asset in the
        // folder is copied. The last 4 characters are stripped here and added back when the file
        // is opened.
        if (gpuAssetVariants(context)) {
            names.clear();
            for (String asset : context.getAssets().list(source))
                if (asset.endsWith(".spv")) names.add(asset.substring(0, asset.length() - 4));
        }
        // FileOutputStream truncates an existing file, so each copy replaces whatever an earlier
        // run left behind.
        for (String name : names) {
            try (InputStream input = context.getAssets().open(source + "/" + name + ".spv");
                 OutputStream output = new FileOutputStream(new File(target, name + ".spv"))) {
                byte[] buffer = new byte[8192];
                for (int count; (count = input.read(buffer)) != -1; )
                    output.write(buffer, 0, count);
            }
        }
    }

    /**
     * Only these five backends are accepted; anything else, including the standalone-only hmx
     * names, falls back to "qnn".
     */
    static String npuBackend(Context context) {
        String value = optimizations(context).optString("npu_backend", "qnn");
        return Arrays.asList("hvx_power", "hvx_vector", "hvx_batch", "hvx_guard", "hmx_grid")
                .contains(value) ? value : "qnn";
    }

    /**
     * The order of the checks matters: hvx_guard and hvx_batch must be tested before the generic
     * "hvx_" prefix, or both would get the shared hvx library. The qnn backend picks the power
     * library only when npu_power is dcvs or hmx.
     */
    static String npuLibrary(Context context) {
        String directory = context.getApplicationInfo().nativeLibraryDir;
        if (npuBackend(context).equals("hmx_grid"))
            return directory + gridLibrary(npuWideEnabled(context),
                    wideValue(optimizations(context), "npu_wide"));
        if (npuBackend(context).equals("hvx_guard")) return directory + "/libpearl_hvx_guard.so";
        if (npuBackend(context).equals("hvx_batch")) return directory + "/libpearl_hvx_batch.so";
        if (npuBackend(context).startsWith("hvx_")) return directory + "/libpearl_hvx.so";
        String power = optimizations(context).optString("npu_power", "normal");
        return directory + (Arrays.asList("dcvs", "hmx").contains(power) ?
                "/libpearl_qnn_power.so" : "/libpearl_qnn.so");
    }

    static String i8mmTune(Context context) {
        return "unroll2".equals(optimizations(context).optString("i8mm_tune")) ?
                "unroll2" : "baseline";
    }

    /**
     * Adds "--gpu-batch 256" for GPU-using engines only when the profile asks for exactly 256. An
     * existing "--gpu-batch" element in the command is left alone, so a choice made by the caller
     * wins.
     */
    static void addEngineTuning(Context context, List<String> command, String engine) {
        if (Arrays.asList("gpu", "hybrid", "all").contains(engine) &&
                optimizations(context).optInt("gpu_batch", 64) == 256 &&
                !command.contains("--gpu-batch"))
            Collections.addAll(command, "--gpu-batch", "256");
    }

    /**
     * Fills the environment in layers: baseline values first, then a standalone NPU override, then
     * a DMA override, then a coefficient override. Each later layer overwrites keys set earlier,
     * so reordering these blocks changes what the worker receives. Call it after the command is
     * complete, because engine, threads and element 0 are read from it.
     */
    static void configureNative(Context context, ProcessBuilder builder) throws IOException {
        builder.environment().put("PEARL_COMPACT_PAIR", optimizations(context)
                .optBoolean("compact_pair49", false) ? "1" : "0");
        builder.environment().put("PEARL_I8MM_TUNE", i8mmTune(context));
        builder.environment().put("PEARL_CPU_PACK", cpuPack(context));
        builder.environment().put("PEARL_JOB_FILTER", jobFilter(context));
        builder.environment().put("PEARL_COUNTER_BATCH", Integer.toString(counterBatch(context)));
        builder.environment().put("PEARL_PACKED_LOCAL_B", optimizations(context)
                .optBoolean("packed_local_b", false) ? "1" : "0");
        builder.environment().put("PEARL_PACKED_LOCAL_CAPACITY", "64");
        // npu_batch is clamped to 1..16 for the batch-capable backends, so 40 becomes 16 and 0
        // becomes 1. Every other backend gets 1.
        builder.environment().put("PEARL_NPU_BATCH", Arrays.asList("hvx_batch", "hvx_guard",
                "hmx_grid").contains(npuBackend(context)) ?
                Integer.toString(Math.max(1, Math.min(16,
                        optimizations(context).optInt("npu_batch", 1)))) : "1");
        // Assets are copied before the shader directory is published, so the path points at files
        // that are already in place.
        if (gpuUnique(context)) {
            copyGpuAssets(context);
            boolean persistent = gpuPersistent(context);
            builder.environment().put("PEARL_GPU_LIBRARY", context.getApplicationInfo()
                    .nativeLibraryDir + (persistent ? "/libpearl_vulkan_persistent.so" :
                    "/libpearl_vulkan_unique.so"));
            builder.environment().put("PEARL_SHADER_DIR", new File(context.getFilesDir(),
                    persistent ? "gpu_persistent" : "gpu_unique").getAbsolutePath());
        }
        builder.environment().put("PEARL_GPU_VECTOR_LOAD", gpuVectorLoad(context) ? "1" : "0");
        JSONObject tuning = optimizations(context);
        // Set to 0 by default; only the coefficient override below turns it on.
        builder.environment().put("PEARL_NPU_UNIQUE_FETCH", "0");
        builder.environment().put("PEARL_GPU_RANK_SPECIALIZE",
                Integer.toString(gpuRankMode(tuning)));
        builder.environment().put("PEARL_GPU_NOISE_COMPACT",
                tuning.optBoolean("gpu_noise_compact", false) ? "1" : "0");
        // Starts at 0 and is recomputed below once the engine has been read from the command.
        builder.environment().put("PEARL_GPU_RANK_ROUTING", "0");
        builder.environment().put("PEARL_NPU_WIDE",
                Integer.toString(npuWideEnabled(context) ? wideValue(tuning, "npu_wide") : 16));
        builder.environment().put("PEARL_NPU_INPUT_VIEW",
                npuWideEnabled(context) && tuning.optBoolean("npu_input_view", false) ? "1" : "0");
        // A missing or trailing "--engine" means cpu. A missing or unparsable "--threads" leaves
        // threads at 0, which keeps affinity "off".
        int engineIndex = builder.command().indexOf("--engine");
        int threadIndex = builder.command().indexOf("--threads");
        String engine = engineIndex >= 0 && engineIndex + 1 < builder.command().size() ?
                builder.command().get(engineIndex + 1) : "cpu";
        int threads = 0;
        if (threadIndex >= 0 && threadIndex + 1 < builder.command().size())
            try { threads = Integer.parseInt(builder.command().get(threadIndex + 1)); }
            catch (Exception ignored) { }
        String affinity = affinityValue(tuning, engine, threads);
        builder.environment().put("PEARL_AFFINITY", affinity);
        // Routing also needs vector loading and persistent mode. When it is on, the routed Vulkan
        // library replaces any GPU library set earlier.
        boolean routing = gpuRoutingValue(tuning, engine) &&
                gpuVectorLoad(context) && gpuPersistent(context);
        builder.environment().put("PEARL_GPU_RANK_ROUTING", routing ? "1" : "0");
        if (routing) builder.environment().put("PEARL_GPU_LIBRARY",
                context.getApplicationInfo().nativeLibraryDir + "/libpearl_vulkan_routed.so");
        builder.environment().put("PEARL_SCANNER_ONE_A", scannerOneA(context) ? "1" : "0");
        builder.environment().put("PEARL_NEON_LOOKUP", optimizations(context)
                .optBoolean("neon_lookup", false) ? "1" : "0");
        builder.environment().put("PEARL_HASH_BATCH", Integer.toString(hashBatch(context)));
        // The reserve key is removed rather than zeroed, so a value inherited from the parent
        // environment cannot leak through.
        if (npuReserve(context) == 64) builder.environment().put("PEARL_NPU_RESERVE", "64");
        else builder.environment().remove("PEARL_NPU_RESERVE");
        builder.environment().put("PEARL_HVX_UNIQUE_A", "1");
        String backend = npuBackend(context);
        if (Arrays.asList("hvx_batch", "hvx_guard", "hmx_grid").contains(backend))
            builder.environment().put("PEARL_HVX_BATCH_MODE", "batch");
        else builder.environment().remove("PEARL_HVX_BATCH_MODE");
        String power = optimizations(context).optString("npu_power", "normal");
        builder.environment().put("PEARL_NPU_GRID", backend.equals("hmx_grid") ? "1" : "0");
        // hmx_grid uses the combined width both for its library and for its module URI.
        if (backend.equals("hmx_grid")) {
            builder.environment().put("PEARL_NPU_LIBRARY", npuLibrary(context));
            builder.environment().put("PEARL_HVX_URI",
                    "file:///" + gridModule(npuWideEnabled(context),
                            wideValue(tuning, "npu_wide")) +
                            "?pearl_transcript_skel_handle_invoke&_modver=1.0&_dom=cdsp");
            builder.environment().put("PEARL_HMX_INDEXED_A", "1");
            builder.environment().remove("PEARL_QNN_POWER");
        } else if (backend.startsWith("hvx_")) {
            builder.environment().put("PEARL_NPU_LIBRARY", npuLibrary(context));
            String module = backend.equals("hvx_guard") ? "libpearl_transcript_unique_skel.so" :
                    (backend.equals("hvx_batch") ? "libpearl_transcript_batch_skel.so" :
                            (backend.equals("hvx_vector") ? "libpearl_transcript_vector_skel.so" :
                                    "libpearl_transcript_power_skel.so"));
            builder.environment().put("PEARL_HVX_URI", "file:///" + module +
                    "?pearl_transcript_skel_handle_invoke&_modver=1.0&_dom=cdsp");
            builder.environment().remove("PEARL_QNN_POWER");
        } else if (Arrays.asList("dcvs", "hmx").contains(power)) {
            builder.environment().put("PEARL_NPU_LIBRARY", npuLibrary(context));
            builder.environment().put("PEARL_QNN_POWER", power);
            builder.environment().put("PEARL_QNN_VTCM_MB", "0");
        }
        builder.environment().put("PEARL_NPU_BACKEND", backend);
        // Looks up the same "--engine" position as before. The standalone override applies only
        // when that engine is npu and a module name was resolved.
        int standaloneIndex = builder.command().indexOf("--engine");
        String standalone = optimizations(context).optString("npu_standalone_backend", "");
        String module = npuStandaloneModule(standalone);
        // For hmx_grid, the module depends on the width and quiet flags, so the plain switch
        // result is replaced.
        if (standalone.equals("hmx_grid")) module = standaloneGridModule(tuning);
        if (standaloneIndex >= 0 && standaloneIndex + 1 < builder.command().size() &&
                "npu".equals(builder.command().get(standaloneIndex + 1)) && module != null) {
            // hmx_grid uses the grid library sized by the standalone width. The other standalone
            // backends use the compact or indexed library, depending on scanner_one_a.
            builder.environment().put("PEARL_NPU_LIBRARY",
                    context.getApplicationInfo().nativeLibraryDir +
                            (standalone.equals("hmx_grid") ?
                                    gridLibrary(npuWideEnabled(context),
                                            wideValue(tuning, "npu_standalone_wide")) :
                                    (scannerOneA(context) ? "/libpearl_hmx_compact_a.so" :
                                            "/libpearl_hmx_indexed.so")));
            builder.environment().put("PEARL_HVX_URI", "file:///" + module +
                    "?pearl_transcript_skel_handle_invoke&_modver=1.0&_dom=cdsp");
            // The standalone path always uses a batch of 16, ignoring the clamped npu_batch value
            // set above.
            builder.environment().put("PEARL_NPU_BATCH", "16");
            builder.environment().put("PEARL_HMX_INDEXED_A", "1");
            builder.environment().put("PEARL_NPU_GRID", standalone.equals("hmx_grid") ? "1" : "0");
            builder.environment().remove("PEARL_QNN_POWER");
            builder.environment().put("PEARL_NPU_WIDE", Integer.toString(
                    standalone.equals("hmx_grid") && npuWideEnabled(context) ?
                            wideValue(tuning, "npu_standalone_wide") : 16));
            builder.environment().put("PEARL_NPU_INPUT_VIEW", standalone.equals("hmx_grid") &&
                    npuWideEnabled(context) &&
                    tuning.optBoolean("npu_standalone_input_view", false) ? "1" : "0");
            builder.environment().put("PEARL_NPU_BACKEND", standalone);
        }
        // The engine here is the one read from the command. A non-null result replaces whichever
        // URI the earlier blocks chose and turns off input view.
        String dmaModule = dmaModule(tuning, engine);
        if (dmaModule != null) {
            builder.environment().put("PEARL_HVX_URI", "file:///" + dmaModule +
                    "?pearl_transcript_skel_handle_invoke&_modver=1.0&_dom=cdsp");
            builder.environment().put("PEARL_NPU_INPUT_VIEW", "0");
        }
        // With an empty command there is no element 0 to swap, so the native library variable is
        // not set.
        if (!builder.command().isEmpty()) {
            String activeEngine = engineIndex >= 0 && engineIndex + 1 < builder.command().size() ?
                    builder.command().get(engineIndex + 1) : "cpu";
            // nativeLibrary replaces only the default CPU library path, so an explicit library
            // given by the caller stays in place.
            builder.command().set(0, nativeLibrary(builder.command().get(0),
                    context.getApplicationInfo().nativeLibraryDir, tuning, activeEngine));
            // Mirrors the coefficient test in nativeLibrary. When it holds, these values override
            // every earlier NPU setting, including the DMA URI.
            if ("npu".equals(activeEngine) &&
                    tuning.optBoolean("npu_standalone_coeff49", false) ||
                    "all".equals(activeEngine) &&
                            tuning.optBoolean("npu_all_coeff49", false)) {
                builder.environment().put("PEARL_NPU_COEFF", "1");
                builder.environment().put("PEARL_NPU_COEFF_GRID", "1");
                builder.environment().put("PEARL_NPU_RECORDS", "0");
                builder.environment().put("PEARL_NPU_LIBRARY",
                        context.getApplicationInfo().nativeLibraryDir +
                                "/libpearl_hmx_p36records.so");
                builder.environment().put("PEARL_HVX_URI",
                        "file:///libpearl_transcript_hmx_p49fold8_dma0_skel.so" +
                                "?pearl_transcript_skel_handle_invoke&_modver=1.0&_dom=cdsp");
                builder.environment().put("PEARL_NPU_WIDE", "64");
                builder.environment().put("PEARL_NPU_UNIQUE_FETCH", "1");
                builder.environment().put("PEARL_NPU_INPUT_VIEW", "0");
            }
            // Records the final element 0, after any swap.
            builder.environment().put("PEARL_NATIVE_LIBRARY", builder.command().get(0));
        }
    }

    /**
     * Only "parallel6" and "subtrees4k" are honoured, and only from a profile that passes matches.
     * A missing asset, bad JSON or any other value gives "parallel4".
     */
    static String prepareMode(Context context) {
        try (InputStream stream = context.getAssets().open("cpu-profile.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            for (int count; (count = stream.read(buffer)) != -1; ) bytes.write(buffer, 0, count);
            JSONObject profile = new JSONObject(bytes.toString("UTF-8"));
            return matches(profile) && Arrays.asList("parallel6", "subtrees4k")
                    .contains(profile.optString("prepare_mode")) ?
                    profile.optString("prepare_mode") : "parallel4";
        } catch (Exception ignored) {
            return "parallel4";
        }
    }

    static int gpuStreams(Context context) {
        return gpuStreams(context, bestEngine(context));
    }

    /**
     * Checked in priority order. A standalone gpu engine with gpu_standalone_streams set to 2 wins
     * first, then the speed settings, then cpu-profile.json. Every result is clamped to 1..2, and
     * a failure gives 1.
     */
    static int gpuStreams(Context context, String engine) {
        if ("gpu".equals(engine) && optimizations(context).optInt("gpu_standalone_streams", 1) == 2)
            return 2;
        JSONObject settings = speedSettings(context, engine);
        if (settings != null)
            return Math.max(1, Math.min(2, settings.optInt("gpu_streams", 1)));
        try (InputStream stream = context.getAssets().open("cpu-profile.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            for (int count; (count = stream.read(buffer)) != -1; ) bytes.write(buffer, 0, count);
            JSONObject profile = new JSONObject(bytes.toString("UTF-8"));
            return matches(profile) ?
                    Math.max(1, Math.min(2, profile.optInt("gpu_streams", 1))) : 1;
        } catch (Exception ignored) {
            return 1;
        }
    }

    static int recommended(Context context) {
        return recommended(context, "cpu");
    }

    /**
     * Starts at min(4, cores), then lets each later source override it: cpu-profile.json and the
     * calibration file apply to the cpu engine only, while speed settings apply to any engine.
     * Each override is capped at the core count. For example, with 8 cores, a CPU profile of 6, a
     * calibration of 5 and a speed-profile ranking entry "cpu:7:1" (when cpu is not the profile's
     * best engine), the result is 7.
     */
    static int recommended(Context context, String engine) {
        int cores = Runtime.getRuntime().availableProcessors(), workers = Math.min(4, cores);
        try (InputStream stream = context.getAssets().open("cpu-profile.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            for (int count; (count = stream.read(buffer)) != -1; ) bytes.write(buffer, 0, count);
            JSONObject profile = new JSONObject(bytes.toString("UTF-8"));
            if ("cpu".equals(engine) && matches(profile))
                workers = Math.min(cores, profile.optInt("workers", workers));
        } catch (Exception ignored) {
        }
        if ("cpu".equals(engine)) {
            // getInt throws when "workers" is missing. The catch then keeps the value from the
            // asset profile.
            try (FileInputStream stream = context.openFileInput("calibration-profile.json")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                for (int count; (count = stream.read(buffer)) != -1; ) bytes.write(buffer, 0, count);
                JSONObject profile = new JSONObject(bytes.toString("UTF-8"));
                if (matches(profile))
                    workers = Math.min(cores, profile.getInt("workers"));
            } catch (Exception ignored) {
            }
        }
        JSONObject settings = speedSettings(context, engine);
        if (settings != null)
            workers = Math.min(cores, settings.optInt("workers", workers));
        // The floor of 1 is only a safeguard, since every source above is capped at the core count
        // and bounded below by earlier checks.
        return Math.max(1, workers);
    }
}
