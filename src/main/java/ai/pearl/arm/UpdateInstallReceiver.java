/*
 * Receives PackageInstaller status broadcasts for the app's own update session and passes the
 * outcome to AppUpdater. The session id must match the one stored in "app_updates". The defaults
 * -1 and -2 differ, and a negative stored id is rejected, so a missing id never matches. A pending
 * confirmation opens the system's install prompt. If the prompt is absent or cannot be started,
 * the user is told to retry instead.
 */
package ai.pearl.arm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

public final class UpdateInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int expected = context.getSharedPreferences("app_updates", Context.MODE_PRIVATE)
                .getInt("session_id", -1);
        int sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -2);
        if (expected < 0 || sessionId != expected) return;
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmation != null) {
                try {
                    // The receiver has no activity of its own, so the new-task flag is needed to
                    // start the prompt from it.
                    confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(confirmation);
                } catch (RuntimeException ignored) {
                    AppUpdater.get(context).installResult(false,
                            "Installation needs confirmation. Tap Install update again.");
                }
            } else {
                AppUpdater.get(context).installResult(false,
                        "Installation needs confirmation. Tap Install update again.");
            }
            return;
        }
        AppUpdater.get(context).installResult(status ==
                PackageInstaller.STATUS_SUCCESS,
                status == PackageInstaller.STATUS_SUCCESS ?
                        "Update installed. Open the app to continue." :
                        "Installation cancelled or failed. Tap Install update to retry.");
    }
}
