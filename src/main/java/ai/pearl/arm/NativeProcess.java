/*
 * Starts native commands through a shell wrapper that prints the PID of the exec'd command on
 * stdout before any of its output, records that PID per Process, and later signals it directly
 * with Os.kill. A Process gets a recorded PID only through start; killNow and terminate fall back
 * to Process.destroy for one without a PID. terminate pairs SIGTERM with a daemon guard thread
 * that forces SIGKILL after three seconds.
 */
package ai.pearl.arm;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

final class NativeProcess {
    /**
     * Weak keys let an entry disappear once its Process is no longer referenced; the synchronized
     * wrapper lets start, killNow and the guard thread share it across threads.
     */
    private static final Map<Process, Integer> children =
        Collections.synchronizedMap(new WeakHashMap<Process, Integer>());

    /**
     * Launches the command through a shell that first prints its own PID and then execs the
     * command, so the exact native child PID is known and can be signalled later.
     */
    static Process start(ProcessBuilder builder) throws IOException {
        // A copy of the caller's command is kept so the builder can be put back however the launch
        // ends.
        ArrayList<String> original = new ArrayList<>(builder.command());
        List<String> wrapped = new ArrayList<>(Arrays.asList(
            "/system/bin/sh", "-c",
            // The wrapper shell replaces itself with the native executable, so the printed PID
            // and the stdio streams belong to the command itself.
            "printf 'PEARL_CHILD_PID=%s\\n' \"$$\"; exec \"$@\"", "pearl-launch"));
        // The original arguments become $1 onward for the shell, with "pearl-launch" as $0, and
        // "$@" passes them on without re-splitting.
        wrapped.addAll(original);
        builder.command(wrapped);
        Process process;
        try {
            process = builder.start();
        } finally {
            // Restoring in finally leaves the caller's builder unchanged even when start throws.
            builder.command(original);
        }
        try {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int value;
            // Reading one byte at a time and stopping at the newline consumes none of the
            // command's own output; end of stream before a newline leaves a partial header that
            // fails the pattern below.
            while ((value = process.getInputStream().read()) != -1 && value != '\n') {
                // The 64-byte cap stops a child that never sends a newline from growing this
                // buffer without bound.
                if (line.size() >= 64) throw new IOException("Native PID header too long");
                line.write(value);
            }
            String header = line.toString("US-ASCII");
            if (!header.matches("PEARL_CHILD_PID=[0-9]+"))
                throw new IOException("Native PID handshake failed");
            int pid = Integer.parseInt(header.substring("PEARL_CHILD_PID=".length()));
            // PID 0 would signal the whole process group and PID 1 is init, so neither can be the
            // child.
            if (pid <= 1) throw new IOException("Invalid native child PID");
            children.put(process, pid);
            return process;
        } catch (Exception error) {
            // Any handshake failure destroys the started process so no child without a recorded
            // PID keeps running.
            process.destroy();
            throw new IOException("Native launch handshake", error);
        }
    }

    static boolean killNow(Process process) {
        if (process == null || !process.isAlive()) return true;
        Integer pid = children.get(process);
        // Without a recorded PID only destroy() is possible, and false reports that the kill was
        // not confirmed.
        if (pid == null) {
            process.destroy();
            return false;
        }
        try {
            Os.kill(pid, OsConstants.SIGKILL);
            return true;
        } catch (ErrnoException error) {
            // ESRCH means the process no longer exists, which counts as killed.
            if (error.errno == OsConstants.ESRCH) return true;
            Log.e("PEARL", "Cannot kill owned child " + pid, error);
            return false;
        }
    }

    /** Sends SIGTERM to the owned child and forces a SIGKILL after three seconds. */
    static void terminate(final Process process) {
        if (process == null || !process.isAlive()) return;
        // The guard is started before SIGTERM so the forced kill follows even if the child ignores
        // the signal; if the child has already exited, killNow returns early because isAlive() is
        // false.
        Thread guard = new Thread(() -> {
            try {
                Thread.sleep(3_000L);
                killNow(process);
            } catch (InterruptedException interrupted) {
                // The interrupt flag is restored and the kill happens at once instead of after the
                // full delay.
                Thread.currentThread().interrupt();
                killNow(process);
            }
        }, "pearl-stop-guard");
        // As a daemon the guard never keeps the JVM alive.
        guard.setDaemon(true);
        guard.start();
        Integer pid = children.get(process);
        if (pid == null) {
            process.destroy();
            return;
        }
        try {
            Os.kill(pid, OsConstants.SIGTERM);
        } catch (ErrnoException error) {
            // A SIGTERM failure other than ESRCH escalates straight to SIGKILL; ESRCH means the
            // child already exited.
            if (error.errno != OsConstants.ESRCH) {
                Log.e("PEARL", "Cannot terminate owned child " + pid, error);
                killNow(process);
            }
        }
    }
}
