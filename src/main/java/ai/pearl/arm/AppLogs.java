/*
 * Keeps one process-wide pair of timed log files, mining and diagnostic, in a logs-v1 folder, and
 * prunes both on a background thread. The first get() call creates the instance and deletes
 * mining.txt and diagnostic.txt from the given directory; later calls return that instance
 * whatever directory they pass. Screen reads are capped at 80_000, and exportRecent writes the
 * mining log, then a marker line, then the diagnostics.
 */
package ai.pearl.arm;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class AppLogs {
  private static AppLogs instance;
  private final TimedLog mining;
  private final TimedLog diagnostic;
  private final ScheduledExecutorService sweeper;

  private AppLogs(File directory) throws IOException {
    for (String legacy : new String[]{"mining.txt", "diagnostic.txt"}) {
      File old = new File(directory, legacy);
      // If such a file exists but cannot be deleted, construction throws and get() leaves the
      // instance null, so the next call tries again.
      if (old.exists() && !old.delete()) {
        throw new IOException("Unable to remove legacy log: " + legacy);
      }
    }
    File root = new File(directory, "logs-v1");
    mining = new TimedLog(new File(root, "mining.log"),
        System::currentTimeMillis);
    diagnostic = new TimedLog(new File(root, "diagnostic.log"),
        System::currentTimeMillis);
    // A daemon thread, so the sweeper does not keep the process alive.
    sweeper = Executors.newSingleThreadScheduledExecutor(task -> {
      Thread thread = new Thread(task, "log-retention");
      thread.setDaemon(true);
      return thread;
    });
    // Both logs are pruned every 15 seconds, starting 15 seconds after construction; an
    // IOException is dropped and the next run tries again.
    sweeper.scheduleWithFixedDelay(() -> {
      try {
        mining.prune();
        diagnostic.prune();
      } catch (IOException ignored) {
      }
    }, 15, 15, TimeUnit.SECONDS);
  }

  static synchronized AppLogs get(File directory) throws IOException {
    if (instance == null) instance = new AppLogs(directory);
    return instance;
  }

  void mining(String text) throws IOException {
    mining.append(text);
  }

  void diagnostic(String text) throws IOException {
    diagnostic.append(text);
  }

  String readMining() throws IOException {
    return mining.read(80_000);
  }

  String readDiagnostic() throws IOException {
    return diagnostic.read(80_000);
  }

  /**
   * The export limit per log is TimedLog.MAX_BYTES, the most a log file keeps, far above the
   * 80_000 used for on-screen reads.
   */
  void exportRecent(OutputStream out) throws IOException {
    out.write(mining.read(TimedLog.MAX_BYTES).getBytes(StandardCharsets.UTF_8));
    out.write("\n--- Diagnostics ---\n".getBytes(StandardCharsets.UTF_8));
    out.write(diagnostic.read(TimedLog.MAX_BYTES).getBytes(StandardCharsets.UTF_8));
  }
}
