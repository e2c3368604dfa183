/*
 * Prepares a packaged native probe executable to run against a DSP module, without launching it.
 * It makes a fresh, uniquely named directory under the app's files directory and copies both
 * packaged DSP modules there after checking their ELF headers and SHA-256 hashes. It then writes
 * the FARF mask file beside them and builds the command line and library-path environment. Each
 * path is canonicalized and its parent compared with the expected directory, so a path that
 * resolves elsewhere is rejected. The returned Prepared holds the ProcessBuilder and a JSON
 * description; callers start it once, wait for the process, then close it to delete the FARF file.
 */
package ai.pearl.arm;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Research-only HVX/FARF path experiment.
 *
 * Creates a fresh application-owned directory holding a scoped FARF file and
 * SHA-256-verified DSP module copies, and builds the probe process without
 * starting it.
 */
public final class HvxFarfProbe {
    /**
     * The FARF file is named after this executable with .farf appended, and cleanup refuses to
     * delete a file with any other name.
     */
    private static final String EXECUTABLE = "libpearl_hvx_path_probe.so";
    private static final String LOADER = "libpearl_hvx_loader_skel.so";
    private static final String COMPAT = "libpearl_hvx_compat_skel.so";
    /**
     * Written verbatim as the whole content of the FARF file; the metadata records it without the
     * trailing newline.
     */
    private static final String FARF_MASK = "0x001f001f001f001f\n";

    /**
     * label names the run directory and appears in the metadata. module is the file name of the
     * copy the probe is pointed at, although both modules are copied in every mode.
     */
    public enum Mode {
        LOADER("loader", HvxFarfProbe.LOADER),
        COMPAT("compat", HvxFarfProbe.COMPAT);

        final String label;
        final String module;

        Mode(String label, String module) {
            this.label = label;
            this.module = module;
        }
    }

    private HvxFarfProbe() {}

    /** A prepared but not-yet-started scoped probe. */
    public static final class Prepared implements Closeable {
        public final File directory;
        public final File logConfig;
        public final File selectedModule;
        public final Mode mode;
        private final ProcessBuilder builder;
        private final JSONObject metadata;
        /**
         * Lifecycle state, guarded by the instance lock: the probe starts at most once and never
         * after cleanup, and cleanup cannot run while the child is alive.
         */
        private Process child;
        private boolean started;
        private boolean cleaned;

        private Prepared(File directory, File logConfig, File selectedModule, Mode mode,
                ProcessBuilder builder, JSONObject metadata) {
            this.directory = directory;
            this.logConfig = logConfig;
            this.selectedModule = selectedModule;
            this.mode = mode;
            this.builder = builder;
            this.metadata = metadata;
        }

        public String describe() { return metadata.toString(); }

        /** Start at most once. */
        public synchronized Process start() throws IOException {
            if (started || cleaned) {
                throw new IOException("Probe is already started or cleaned");
            }
            // Rechecked here because the file may have been removed between prepare and start.
            if (!logConfig.isFile()) throw new IOException("FARF configuration disappeared before launch");
            child = builder.start();
            started = true;
            return child;
        }

        /** Remove only this probe's exact FARF file.  Never deletes the process directory. */
        public synchronized boolean cleanupLogConfig() throws IOException {
            // The child must have exited before its FARF file can be removed, so callers wait for
            // or destroy it first.
            if (child != null && child.isAlive()) {
                throw new IOException("Wait for or stop the probe before FARF cleanup");
            }
            // Repeat calls, including close after an explicit cleanup, return false without
            // touching the filesystem.
            if (cleaned) return false;
            File exact = logConfig.getCanonicalFile();
            File expectedParent = directory.getCanonicalFile();
            // Comparing canonical paths ensures the file removed is the named FARF file directly
            // inside this probe's own directory.
            if (!exact.getParentFile().equals(expectedParent)
                    || !exact.getName().equals(EXECUTABLE + ".farf")) {
                throw new IOException("Unexpected FARF cleanup path");
            }
            // Returns whether a file was actually deleted. A file that is already gone still marks
            // the probe cleaned, which also blocks a later start.
            boolean existed = exact.exists();
            if (existed && !exact.delete()) throw new IOException("Unable to remove scoped FARF file");
            cleaned = true;
            return existed;
        }

        @Override public void close() throws IOException { cleanupLogConfig(); }
    }

    public static Prepared prepare(Context context, Mode mode)
            throws IOException, NoSuchAlgorithmException, JSONException {
        if (context == null || mode == null) throw new IllegalArgumentException("Context and mode required");
        File filesRoot = context.getFilesDir().getCanonicalFile();
        File base = new File(filesRoot, "dsp_phase7").getCanonicalFile();
        if (!base.getParentFile().equals(filesRoot)) throw new IOException("Unexpected app-owned base path");
        // The base directory is shared across runs and created only once; each run gets its own
        // new directory below it.
        if (!base.isDirectory() && !base.mkdir()) throw new IOException("Unable to create DSP probe directory");
        // The random UUID makes the name unique, and mkdir returns false for an existing
        // directory, so a run never reuses an earlier one.
        File directory = new File(base, mode.label + '-' + UUID.randomUUID())
                .getCanonicalFile();
        if (!directory.getParentFile().equals(base) || !directory.mkdir()) {
            throw new IOException("Unable to create fresh DSP probe directory");
        }

        File nativeDirectory = new File(context.getApplicationInfo().nativeLibraryDir)
                .getCanonicalFile();
        File executable = new File(nativeDirectory, EXECUTABLE).getCanonicalFile();
        if (!executable.getParentFile().equals(nativeDirectory)
                || !executable.isFile() || !executable.canExecute()) {
            throw new IOException("Packaged ARM64 probe missing or not executable: " + executable);
        }

        JSONArray modules = new JSONArray();
        // Both modules are verified and copied whichever mode is chosen, so every run directory
        // holds the pair.
        for (String name : new String[]{LOADER, COMPAT}) {
            File source = new File(nativeDirectory, name).getCanonicalFile();
            if (!source.getParentFile().equals(nativeDirectory)
                    || !source.isFile() || !source.canRead()) {
                throw new IOException("Packaged DSP module missing or unreadable: " + source);
            }
            verifyDspElf(source);
            File copy = new File(directory, name).getCanonicalFile();
            if (!copy.getParentFile().equals(directory)) {
                throw new IOException("Unexpected module copy path");
            }
            // The directory was just created empty, so REPLACE_EXISTING matters only on a name
            // clash. Hashing both files afterwards confirms the copy is byte-identical to its
            // source.
            Files.copy(source.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            String sourceHash = sha256(source);
            String copyHash = sha256(copy);
            if (!sourceHash.equals(copyHash)) throw new IOException("DSP copy SHA256 mismatch");
            modules.put(new JSONObject()
                    .put("name", name)
                    .put("source", source.getAbsolutePath())
                    .put("copy", copy.getAbsolutePath())
                    .put("bytes", copy.length())
                    .put("source_sha256", sourceHash)
                    .put("copy_sha256", copyHash));
        }

        // Written directly inside the run directory and synced before it is hashed, so the
        // recorded SHA-256 matches the bytes on disk.
        File config = new File(directory, EXECUTABLE + ".farf");
        try (FileOutputStream out = new FileOutputStream(config)) {
            out.write(FARF_MASK.getBytes(StandardCharsets.US_ASCII));
            out.getFD().sync();
        }
        String sha = sha256(config);
        File selected = new File(directory, mode.module);
        // The URI carries only the module's bare file name, while --module-path gives its full
        // path.
        String initialUri = "file:///" + mode.module + "?pearl_hvx_skel_handle_invoke"
                + "&_modver=1.0&_dom=cdsp";
        ArrayList<String> command = new ArrayList<>(Arrays.asList(
                executable.getAbsolutePath(),
                "--module-path", selected.getAbsolutePath(),
                "--sdk-uri", "--uri", initialUri));
        ProcessBuilder builder = new ProcessBuilder(command)
                .directory(directory)
                .redirectErrorStream(true);
        // environment() starts as a copy of this process's environment, so the prior values read
        // here are recorded in the metadata before they are overwritten.
        Map<String, String> env = builder.environment();
        String oldDsp = env.get("DSP_LIBRARY_PATH");
        String oldAdsp = env.get("ADSP_LIBRARY_PATH");
        // A semicolon-separated list with the run directory ahead of the packaged originals and
        // the vendor and system directories; LD_LIBRARY_PATH below uses colons instead.
        String library = directory.getAbsolutePath() + ';' + nativeDirectory.getAbsolutePath()
                + ";/vendor/lib/rfsa/adsp;/vendor/dsp;/system/lib/rfsa/adsp";
        env.put("ADSP_LIBRARY_PATH", library);
        env.put("DSP_LIBRARY_PATH", library);
        env.put("LD_LIBRARY_PATH", nativeDirectory.getAbsolutePath() + ":/vendor/lib64");

        // Records what start will use, together with hashes and prior environment values, so a run
        // can be matched to its inputs; describe returns it as JSON text.
        JSONObject metadata = new JSONObject()
                .put("diagnostic", "farf_probe_prepared")
                .put("mode", mode.label)
                .put("cwd", directory.getAbsolutePath())
                .put("executable", executable.getAbsolutePath())
                .put("farf_file", config.getAbsolutePath())
                .put("farf_mask", FARF_MASK.trim())
                .put("farf_sha256", sha)
                .put("initial_uri", initialUri)
                .put("sdk_uri_builder", true)
                .put("modules", modules)
                .put("expected_backend", mode == Mode.LOADER ? 0x484c4452 : 1)
                .put("expected_scope", mode == Mode.LOADER
                        ? "loader marker only; dot client intentionally rejects backend!=1"
                        : "HVX backend1 then100 exact dot vectors if module opens")
                .put("ADSP_LIBRARY_PATH", library)
                .put("DSP_LIBRARY_PATH", library)
                .put("previous_ADSP_LIBRARY_PATH",
                        oldAdsp == null ? JSONObject.NULL : oldAdsp)
                .put("previous_DSP_LIBRARY_PATH",
                        oldDsp == null ? JSONObject.NULL : oldDsp)
                .put("scope", "logging experiment only; preparation does not prove FARF read, DSP load or HVX execution");
        return new Prepared(directory, config, selected, mode, builder, metadata);
    }

    private static void verifyDspElf(File file) throws IOException {
        // The first 20 bytes of an ELF header cover the identification bytes and the e_machine
        // field at offsets 18 and 19.
        byte[] header = new byte[20];
        try (FileInputStream in = new FileInputStream(file)) {
            int offset = 0;
            // read may return fewer bytes than requested, so this loops until 20 bytes arrive or
            // the stream ends; a shorter file then fails the length check.
            while (offset < header.length) {
                int read = in.read(header, offset, header.length - offset);
                if (read <= 0) break;
                offset += read;
            }
            // Checks the ELF magic, class 1 (32-bit), data encoding 1 (little-endian), and a
            // little-endian e_machine of 164 with a zero high byte.
            if (offset != header.length || header[0] != 0x7f || header[1] != 'E'
                    || header[2] != 'L' || header[3] != 'F' || header[4] != 1
                    || header[5] != 1 || (header[18] & 0xff) != 164 || header[19] != 0) {
                throw new IOException("Expected ELF32 little-endian Hexagon module: " + file);
            }
        }
    }

    private static String sha256(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1;) digest.update(buffer, 0, read);
        }
        StringBuilder out = new StringBuilder(64);
        // Each byte is masked to 0–255 and printed as two lowercase hex digits, giving a
        // 64-character string that equals can compare.
        for (byte b : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }
}
