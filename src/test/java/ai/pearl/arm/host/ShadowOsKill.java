package ai.pearl.arm.host;

import android.system.ErrnoException;
import android.system.OsConstants;

import libcore.io.Linux;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/** Host part: Robolectric's Os.kill is a no-op; this one signals the host process for real. */
@Implements(value = Linux.class, isInAndroidSdk = false)
public class ShadowOsKill extends ShadowLinux {
    @Implementation
    protected void kill(int pid, int signal) throws ErrnoException {
        ProcessHandle process = ProcessHandle.of(pid)
                .orElseThrow(() -> new ErrnoException("kill", OsConstants.ESRCH));
        if (signal == OsConstants.SIGKILL) process.destroyForcibly();
        else process.destroy();
    }
}
