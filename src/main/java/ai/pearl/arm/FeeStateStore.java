/*
 * Persists a FeeLeaseLedger's exported text through AtomicFile and starts a fresh ledger only when
 * no saved state exists. Size and parse failures on load become IOException, and load leaves the
 * stored file unchanged.
 */
package ai.pearl.arm;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class FeeStateStore {
    static final long MAX_DEVELOPER_TILES = 100_000_000L;
    private final AtomicFile file;

    FeeStateStore(File source) { file = new AtomicFile(source); }

    FeeLeaseLedger load(int startupFeeBps) throws IOException {
        // AtomicFile keeps a .bak copy during a write and readFully falls back to it, so either
        // file counts as existing state.
        if (!file.getBaseFile().exists() && !new File(file.getBaseFile().getPath() + ".bak").exists()) {
            return new FeeLeaseLedger(startupFeeBps, MAX_DEVELOPER_TILES);
        }
        byte[] bytes = file.readFully();
        if (bytes.length > 1024) throw new IOException("Fee state too large");
        try { return FeeLeaseLedger.importState(new String(bytes, StandardCharsets.US_ASCII)); }
        catch (IllegalArgumentException e) { throw new IOException("Fee state corrupted; retained unchanged", e); }
    }

    void save(FeeLeaseLedger ledger) throws IOException {
        byte[] bytes = ledger.exportState().getBytes(StandardCharsets.US_ASCII);
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            out.write(bytes);
            // Synced before finishWrite so the bytes are on disk when the new file replaces the
            // old one; the read-back then checks that the stored bytes equal the export.
            out.getFD().sync();
            file.finishWrite(out);
            if (!Arrays.equals(bytes, file.readFully())) throw new IOException("Atomic fee-state verification failed");
        } catch (IOException | RuntimeException e) {
            if (out != null) file.failWrite(out);
            throw e;
        }
    }
}
