/*
 * Keeps a log file of timestamped lines, limited to the last ten minutes and about 2 MiB. append
 * writes each input line as milliseconds, a tab and the text, and sweeps out expired lines at most
 * every 15 seconds unless the clock goes backwards. The sweep is rewrite, which copies the
 * surviving lines to a ".tmp" sibling and moves that over the log. read returns the current
 * messages without their timestamps, keeping the newest ones within a character budget. The public
 * methods synchronize on the instance because they share lastSweep and the file.
 */
package ai.pearl.arm;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.function.LongSupplier;

final class TimedLog {
    static final long RETENTION_MS = 10 * 60 * 1000;
    static final long SWEEP_MS = 15 * 1000;
    static final int MAX_LINE_CHARS = 4 * 1024;
    static final int MAX_BYTES = 2 * 1024 * 1024;
    private final File file;
    private final LongSupplier clock;
    private long lastSweep;

    /**
     * Creates the parent directory if it is missing, then prunes at once, so old entries are
     * dropped and lastSweep is set before the first append.
     */
    TimedLog(File file, LongSupplier clock) throws IOException {
        this.file = file;
        this.clock = clock;
        File directory = file.getParentFile();
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Log directory unavailable");
        prune();
    }

    synchronized void append(String text) throws IOException {
        long now = clock.getAsLong();
        // A clock earlier than lastSweep also forces a sweep, so a backwards time change cannot
        // postpone expiry.
        if (now < lastSweep || now - lastSweep >= SWEEP_MS) rewrite(now, 0);
        try (BufferedReader reader = new BufferedReader(new StringReader(text))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.length() > MAX_LINE_CHARS)
                    line = line.substring(0, MAX_LINE_CHARS) + " [truncated]";
                byte[] bytes = (now + "\t" + line + "\n").getBytes(UTF_8);
                if (file.length() + bytes.length > MAX_BYTES)
                    rewrite(now, Math.max(bytes.length, MAX_BYTES / 8));
                try (FileOutputStream output = new FileOutputStream(file, true)) { output.write(bytes); }
            }
        }
    }

    synchronized void prune() throws IOException { rewrite(clock.getAsLong(), 0); }

    /**
     * The tab must sit at index 1 to 19, since a long has at most 19 digits. A missing tab or an
     * unparsable prefix gives -1, which current rejects.
     */
    private static long timestamp(String line) {
        int split = line.indexOf('\t');
        if (split < 1 || split > 19) return -1;
        try { return Long.parseLong(line.substring(0, split)); }
        catch (NumberFormatException ignored) { return -1; }
    }

    /**
     * Accepts only entries inside the retention window that are not in the future. With now =
     * 1,000,000, timestamps from 400,001 to 1,000,000 pass.
     */
    private boolean current(String line, long now) {
        long timestamp = timestamp(line);
        return timestamp >= 0 && timestamp > now - RETENTION_MS && timestamp <= now;
    }

    private void rewrite(long now, int reserveBytes) throws IOException {
        ArrayDeque<byte[]> kept = new ArrayDeque<>();
        int total = 0;
        if (file.isFile()) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Oversized or expired lines are skipped. The oldest kept lines are then
                    // dropped until the total fits under the limit minus reserveBytes.
                    if (line.length() > MAX_LINE_CHARS + 64 || !current(line, now)) continue;
                    byte[] bytes = (line + "\n").getBytes(UTF_8);
                    kept.addLast(bytes);
                    total += bytes.length;
                    while (total > MAX_BYTES - reserveBytes && !kept.isEmpty()) total -= kept.removeFirst().length;
                }
            }
        }
        File replacement = new File(file.getParentFile(), file.getName() + ".tmp");
        // If the kept bytes equal the file length, the file is taken as unchanged. The rewrite is
        // skipped and only a leftover temp file is removed.
        if (file.isFile() && total == file.length()) {
            Files.deleteIfExists(replacement.toPath());
            lastSweep = now;
            return;
        }
        try (FileOutputStream output = new FileOutputStream(replacement)) {
            for (byte[] bytes : kept) output.write(bytes);
        }
        // The atomic move means readers see either the old or the new file. Where the filesystem
        // cannot do that, a plain replacing move is used instead.
        try {
            Files.move(replacement.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(replacement.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        lastSweep = now;
    }

    synchronized String read(int maxChars) throws IOException {
        long now = clock.getAsLong();
        ArrayDeque<String> kept = new ArrayDeque<>();
        int total = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!current(line, now)) continue;
                // Removes the timestamp and the tab. A single message longer than maxChars keeps
                // only its tail.
                String message = line.substring(line.indexOf('\t') + 1) + '\n';
                if (message.length() > maxChars) message = message.substring(message.length() - maxChars);
                kept.addLast(message); total += message.length();
                while (total > maxChars && !kept.isEmpty()) total -= kept.removeFirst().length();
            }
        }
        StringBuilder output = new StringBuilder(total);
        for (String message : kept) output.append(message);
        return output.toString();
    }
}
