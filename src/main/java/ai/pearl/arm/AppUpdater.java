/*
 * Checks for, downloads, verifies and installs a newer build of this same app through
 * PackageInstaller. One shared instance holds volatile state that the UI reads. check fetches
 * release metadata into a Candidate. download streams the APK into a partial file while hashing
 * it, then renames it to ready.apk once size, SHA-256, package, version, minimum SDK and signers
 * all match. install stops the mining services, verifies the file again and commits a session
 * whose outcome arrives later through installResult. The verified manifest and the pending session
 * id are kept in SharedPreferences, so a restart can restore a ready update or abandon a leftover
 * session.
 */
package ai.pearl.arm;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppUpdater {
    /**
     * Lazily created singleton; creation is guarded by the synchronized get.
     */
    private static AppUpdater instance;

    private final Context app;
    private final SharedPreferences prefs;
    /**
     * One worker thread, so queued check, download and install tasks run in submit order and never
     * at the same time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final File directory;
    /**
     * Holds only an APK that has passed verification; a new download never writes here directly.
     */
    private final File ready;
    /**
     * Receives bytes while a download runs; it is deleted on construction and on any download
     * failure.
     */
    private final File partial;
    /**
     * Busy flags are set under the object lock in check and download and cleared by the worker in
     * finally blocks; volatile so reads on the UI thread see the worker's changes.
     */
    private volatile boolean checking;
    private volatile boolean downloading;
    private volatile boolean installing;
    /**
     * Set by cancel() and polled by the download worker for each buffer, after streaming and after
     * verification.
     */
    private volatile boolean cancel;
    /**
     * Set when install sent the user to the unknown-sources settings screen; resumed() consumes it
     * once.
     */
    private volatile boolean awaitingPermission;
    private volatile int progress;
    private volatile String message = "Check Northwind for a newer build.";
    /**
     * The update currently offered; when ready.apk exists alongside it, the file was verified
     * against this manifest.
     */
    private volatile Candidate candidate;
    /**
     * Published so cancel() can disconnect it from another thread, which ends a read blocked in
     * the worker.
     */
    private volatile HttpURLConnection downloadConnection;

    /**
     * Release metadata mirrored to and from JSON with the same keys, so the output of json() loads
     * back through the constructor at startup.
     */
    private static final class Candidate {
        final String version, pkg, abi, sha, filename;
        final long code, size;
        final int api;
        String url;

        /**
         * Each getX call throws when its key is absent, so one missing required field rejects the
         * whole manifest; only download_url falls back to an empty string.
         */
        Candidate(JSONObject json) throws Exception {
            version = json.getString("version");
            pkg = json.getString("package");
            abi = json.getString("abi");
            sha = json.getString("apk_sha256");
            filename = json.getString("apk_filename");
            code = json.getLong("version_code");
            size = json.getLong("apk_bytes");
            api = json.getInt("android_min_api");
            url = json.optString("download_url", "");
        }

        JSONObject json() throws Exception {
            return new JSONObject().put("version", version).put("package", pkg)
                    .put("abi", abi).put("apk_sha256", sha).put("apk_filename", filename)
                    .put("version_code", code).put("apk_bytes", size)
                    .put("android_min_api", api).put("download_url", url);
        }
    }

    /**
     * Keeps the application context rather than the caller's, so the singleton does not hold on to
     * an Activity.
     */
    static synchronized AppUpdater get(Context context) {
        if (instance == null) instance = new AppUpdater(context.getApplicationContext());
        return instance;
    }

    private AppUpdater(Context context) {
        app = context;
        prefs = context.getSharedPreferences("app_updates", Context.MODE_PRIVATE);
        directory = new File(context.getFilesDir(), "updates");
        directory.mkdirs();
        ready = new File(directory, "ready.apk");
        partial = new File(directory, "download.part");
        // A partial file left by a killed process is never resumed; it is discarded.
        partial.delete();
        try {
            // With no saved manifest the "{}" default has no version key, so the constructor
            // throws and the catch deletes any ready.apk, so a file with no valid manifest is
            // never offered.
            Candidate saved = new Candidate(new JSONObject(prefs.getString("ready_manifest", "{}")));
            // Re-validates the saved manifest against the version code and SDK installed now; any
            // rejection lands in the catch, which discards both the file and the manifest.
            UpdateRules.manifest(saved.pkg, saved.code, current().getLongVersionCode(), saved.abi,
                    saved.api, Build.VERSION.SDK_INT, saved.size, saved.sha);
            UpdateRules.asset(saved.url, "v" + saved.version, saved.filename);
            // A manifest whose file is gone is dropped, so available() stays false.
            if (ready.isFile()) {
                candidate = saved;
                message = "Update downloaded. Tap Install update.";
            } else prefs.edit().remove("ready_manifest").apply();
        } catch (Exception ignored) {
            ready.delete();
            prefs.edit().remove("ready_manifest").apply();
        }
        // The session id is stored just before commit; if the process died and that session is no
        // longer active, it is abandoned, and the key is cleared either way.
        int staleSession = prefs.getInt("session_id", -1);
        if (staleSession >= 0) {
            try {
                PackageInstaller.SessionInfo session = app.getPackageManager()
                        .getPackageInstaller().getSessionInfo(staleSession);
                if (session != null && !session.isActive())
                    app.getPackageManager().getPackageInstaller().abandonSession(session.getSessionId());
            } catch (RuntimeException ignored) { }
            prefs.edit().remove("session_id").apply();
        }
    }

    /**
     * GET_SIGNING_CERTIFICATES fills signingInfo, which verifyApk compares with the archive's
     * signers.
     */
    PackageInfo current() throws PackageManager.NameNotFoundException {
        return app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SIGNING_CERTIFICATES);
    }

    String version() {
        try {
            return current().versionName + " (" + current().getLongVersionCode() + ")";
        } catch (Exception e) {
            return "Installed version";
        }
    }

    String status() { return message; }
    boolean checking() { return checking; }
    boolean downloading() { return downloading; }
    boolean installing() { return installing; }
    boolean available() { return candidate != null; }
    /**
     * Excludes a running download, so Install cannot start while a new file may be about to
     * replace ready.apk.
     */
    boolean ready() { return candidate != null && ready.isFile() && !downloading; }

    String action() {
        Candidate item = candidate;
        // Size shown in rounded MiB, e.g. 52,428,800 bytes / 1,048,576 = 50, giving "Download
        // update (50 MB)".
        return ready() ? "Install update"
                : item == null ? "Update"
                : "Download update (" + Math.round(item.size / 1048576.0) + " MB)";
    }

    void check(boolean forced) {
        // State test and set happen under the lock so two concurrent calls cannot both start a
        // check.
        synchronized (this) {
            if (checking || downloading || installing) return;
            long now = System.currentTimeMillis();
            // If the wall clock moved backwards (now before previous), the throttle is skipped and
            // the check runs.
            long previous = prefs.getLong("last_check", 0L);
            // Automatic checks run at most every six hours
            if (!forced && now >= previous && now - previous < 21600000L) return;
            checking = true;
            // The timestamp is recorded before the network call, so failed checks also count
            // toward the throttle.
            prefs.edit().putLong("last_check", now).apply();
            message = "Checking Northwind...";
        }
        executor.execute(() -> {
            Candidate found = null;
            try {
                PackageInfo installed = current();
                // fetch caps the metadata response at 64 KiB.
                JSONObject latest = new JSONObject(new String(fetch(
                        UpdateRules.API, 64 * 1024), "UTF-8"));
                // Offers only a strictly higher version code; a release marked prerelease is
                // offered only when the installed versionName contains "lab" or "beta".
                if (latest.getLong("version_code") > installed.getLongVersionCode()
                        && (!latest.optBoolean("prerelease", false) || installed.versionName.contains("lab")
                        || installed.versionName.contains("beta"))) {
                    found = new Candidate(latest);
                    UpdateRules.manifest(found.pkg, found.code, installed.getLongVersionCode(), found.abi,
                            found.api, Build.VERSION.SDK_INT, found.size, found.sha);
                    // The filename must match exactly the name built from the version, e.g.
                    // version 1.4.2 must name its file with "-1.4.2-arm64.apk" at the end.
                    UpdateRules.require(found.filename.equals("Corvane-Android-Miner-" +
                            found.version + "-arm64.apk"), "Unexpected APK filename");
                    UpdateRules.asset(found.url, "v" + found.version, found.filename);
                }
                if (found != null) {
                    Candidate old = candidate;
                    // An already downloaded file is kept only when the new manifest has the same
                    // SHA-256 (case-insensitive); otherwise it is deleted so a file is never
                    // installed under a different manifest.
                    if (old == null || !old.sha.equalsIgnoreCase(found.sha)) {
                        ready.delete();
                        prefs.edit().remove("ready_manifest").apply();
                    }
                    candidate = found;
                    message = "Update available: " + found.version + " (" + found.code + ").";
                    if (ready.isFile()) message = "Update downloaded. Tap Install update.";
                } else {
                    // With no newer release, any existing candidate is kept and the message
                    // reflects whether a downloaded file is waiting.
                    message = (candidate == null || !ready.isFile()) ? "You have the latest compatible build." :
                            "Update downloaded. Tap Install update.";
                }
            } catch (Exception e) {
                message = "Could not check for updates. Check your connection and try again.";
                // Only the exception class name is logged, not its message.
                log("check_failed", e.getClass().getSimpleName());
            } finally {
                checking = false;
            }
        });
    }

    void download() {
        synchronized (this) {
            if (candidate == null || checking || downloading || installing) return;
            downloading = true;
            cancel = false;
            progress = 0;
            message = "Downloading update: 0%";
        }
        final Candidate item = candidate;
        executor.execute(() -> {
            HttpURLConnection connection = null;
            long total = 0;
            try {
                // Free space must exceed twice the APK size plus 32 MiB, e.g. a 50 MiB APK needs
                // more than 132 MiB free.
                UpdateRules.require(directory.getUsableSpace() > item.size * 2L + 32L * 1024 * 1024,
                        "Not enough free storage for the update");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                connection = open(item.url);
                downloadConnection = connection;
                try (InputStream in = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // Checked before writing, so a buffer read after cancellation never
                        // reaches the file.
                        if (cancel) throw new InterruptedIOException("Download cancelled");
                        total += read;
                        // The stream may never exceed the manifest size, and never 300 MiB
                        // (UpdateRules.MAX_APK), whatever the manifest says.
                        UpdateRules.require(total <= item.size && total <= UpdateRules.MAX_APK,
                                "Download exceeds expected size");
                        output.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        // Integer percent of the manifest size, e.g. 30 MiB of 60 MiB gives 50;
                        // the message is rebuilt only when that whole number changes.
                        int percent = (int) (total * 100 / item.size);
                        if (percent != progress) {
                            progress = percent;
                            message = "Downloading update: " + percent + "%";
                        }
                    }
                    // Forces the bytes to disk before verification and rename, so the renamed file
                    // is complete on storage.
                    output.getFD().sync();
                }
                downloadConnection = null;
                connection.disconnect();
                // Rechecked because a cancel arriving after the last buffer would not be seen
                // inside the loop.
                if (cancel) throw new InterruptedIOException("Download cancelled");
                // The byte count must equal the manifest size exactly, so a stream that ended
                // early fails here even if no exception was raised.
                boolean ok = total == item.size && hex(digest.digest()).equalsIgnoreCase(item.sha);
                UpdateRules.require(ok, "Downloaded APK checksum differs");
                // verifyApk reads the file again from disk and also checks package name, version,
                // minimum SDK and signers, which the hash alone cannot show.
                verifyApk(partial, item);
                if (cancel) throw new InterruptedIOException("Download cancelled");
                // Clears the previous file so the rename replaces it.
                ready.delete();
                UpdateRules.require(partial.renameTo(ready), "Could not save verified update");
                // Written synchronously so the manifest is on disk before success is reported; at
                // startup the constructor pairs it with ready.apk.
                prefs.edit().putString("ready_manifest", item.json().toString()).commit();
                message = "Update verified. Tap Install update. Mining will stop before installation.";
                log("download_verified", item.version + "/" + item.code);
            } catch (Exception e) {
                // Runs for every failure including cancellation, so no partial file outlives a
                // failed attempt.
                partial.delete();
                message = cancel ? "Download cancelled. You can retry." :
                        "Update download failed: " + safe(e);
                log("download_failed", e.getClass().getSimpleName());
            } finally {
                // Disconnects again for exceptions thrown before the disconnect inside the try.
                if (connection != null) connection.disconnect();
                downloadConnection = null;
                downloading = false;
            }
        });
    }

    /**
     * Usually called from the UI thread; disconnecting ends the worker's pending read, which then
     * fails into the catch with cancel set, giving the cancelled message.
     */
    void cancel() {
        if (!downloading) return;
        cancel = true;
        message = "Cancelling download...";
        HttpURLConnection connection = downloadConnection;
        if (connection != null) connection.disconnect();
    }

    void install(MainActivity activity) {
        if (!ready() || checking || downloading || installing) return;
        if (activity.updateDiagnosticsBusy()) {
            message = "Finish diagnostics before installing an update.";
            return;
        }
        // Without permission to install packages, the settings screen is opened and
        // awaitingPermission makes resumed() retry install on return.
        if (!app.getPackageManager().canRequestPackageInstalls()) {
            awaitingPermission = true;
            message = "Allow updates from this app, then return here.";
            try {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + app.getPackageName())));
            } catch (RuntimeException e) {
                awaitingPermission = false;
                message = "Open Android Settings and allow this app to install updates.";
            }
            return;
        }
        // Set before the services are stopped, so check and download refuse to start meanwhile.
        installing = true;
        message = "Stopping mining before installation...";
        if (mining()) {
            activity.startService(new Intent(activity, MiningService.class).setAction("stop"));
            activity.startService(new Intent(activity, QuantusService.class).setAction("stop"));
        }
        final Candidate item = candidate;
        executor.execute(() -> {
            int sessionId = -1;
            boolean committed = false;
            try {
                long deadline = SystemClock.elapsedRealtime() + 30_000;
                while (mining() && SystemClock.elapsedRealtime() < deadline) Thread.sleep(200);
                UpdateRules.require(!mining(), "Mining is still stopping. Try again shortly");
                // Verified again because the file on disk is read anew for the install.
                verifyApk(ready, item);
                PackageInstaller installer = app.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(app.getPackageName());
                params.setSize(item.size);
                // On API 31 and later the system is told user confirmation is required for this
                // session.
                if (Build.VERSION.SDK_INT >= 31) {
                    params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
                }
                sessionId = installer.createSession(params);
                try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                    try (InputStream in = new FileInputStream(ready);
                         OutputStream out = session.openWrite("base.apk", 0, item.size)) {
                        byte[] buffer = new byte[65536];
                        int read;
                        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                        session.fsync(out);
                    }
                    Intent intent = new Intent(app, UpdateInstallReceiver.class)
                            .setAction("ai.pearl.arm.UPDATE_RESULT." + sessionId);
                    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                    // On API 31 and later the intent must be mutable so the installer can add its
                    // result extras.
                    if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
                    PendingIntent result = PendingIntent.getBroadcast(app, sessionId, intent, flags);
                    // The id is stored before commit so the constructor can abandon the session if
                    // the process dies.
                    prefs.edit().putInt("session_id", sessionId).commit();
                    message = "Confirm the update in Android. Your settings are kept.";
                    session.commit(result.getIntentSender());
                    // After a successful commit, installing stays true until installResult clears
                    // it.
                    committed = true;
                }
            } catch (Exception e) {
                message = "Could not install update: " + safe(e);
                log("install_failed", e.getClass().getSimpleName());
            } finally {
                // On any failure before commit, installing is cleared, the created session is
                // abandoned and its stored id removed.
                if (!committed) {
                    installing = false;
                    if (sessionId >= 0) {
                        try {
                            app.getPackageManager().getPackageInstaller().abandonSession(sessionId);
                        } catch (RuntimeException ignored) { }
                    }
                    prefs.edit().remove("session_id").apply();
                }
            }
        });
    }

    /**
     * Called when the activity resumes; acts only once after a permission request.
     */
    void resumed(MainActivity activity) {
        if (!awaitingPermission) return;
        awaitingPermission = false;
        if (app.getPackageManager().canRequestPackageInstalls()) install(activity);
        else message = "Installation permission was not granted. Tap Install update to retry.";
    }

    /**
     * Receives the install outcome; success drops the file, candidate and manifest, while failure
     * keeps the verified file so Install can be retried.
     */
    void installResult(boolean success, String text) {
        installing = false;
        message = text;
        prefs.edit().remove("session_id").apply();
        if (success) {
            ready.delete();
            candidate = null;
            prefs.edit().remove("ready_manifest").apply();
        }
        log("install_result", success ? "success" : "not_installed");
    }

    /**
     * Scans up to 100 running services for either mining service class by name.
     */
    private boolean mining() {
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(100)) {
            if (service.service.getClassName().equals(MiningService.class.getName()) ||
                    service.service.getClassName().equals(QuantusService.class.getName())) return true;
        }
        return false;
    }

    /**
     * Cheap checks come first: exact size, then the full SHA-256 of the file, then parsing by the
     * package manager.
     */
    private void verifyApk(File file, Candidate expected) throws Exception {
        UpdateRules.require(file.length() == expected.size, "APK size differs");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        UpdateRules.require(hex(digest.digest()).equalsIgnoreCase(expected.sha), "APK checksum differs");
        PackageInfo installed = current();
        PackageInfo archive = app.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        // getPackageArchiveInfo returns null when the file cannot be parsed as a package, which is
        // rejected here.
        UpdateRules.require(archive != null && app.getPackageName().equals(archive.packageName), "APK package differs");
        // The archive's version code must equal the manifest's and exceed the installed one, and
        // its versionName must equal the manifest version.
        UpdateRules.require(archive.getLongVersionCode() == expected.code &&
                expected.code > installed.getLongVersionCode() &&
                expected.version.equals(archive.versionName), "APK version differs or is not newer");
        UpdateRules.require(archive.applicationInfo != null &&
                archive.applicationInfo.minSdkVersion <= Build.VERSION.SDK_INT, "APK Android version unsupported");
        // Signer sets are compared as sorted sets, so certificate order does not matter but every
        // signer must match.
        UpdateRules.require(installed.signingInfo != null && archive.signingInfo != null &&
                signers(installed).equals(signers(archive)), "APK signing certificate differs");
    }

    /**
     * Debuggable builds only: each case in update-tests/cases.json names a file, a manifest,
     * whether it should be accepted and a reason substring expected on rejection; verifyApk runs
     * on each, any mismatch ends the test with the file name, and a summary JSON is returned when
     * all pass.
     */
    String selftest() throws Exception {
        UpdateRules.require((app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0,
                "Diagnostics disabled");
        File testDirectory = new File(app.getFilesDir(), "update-tests");
        File cases = new File(testDirectory, "cases.json");
        // The cases file must be between 1 byte and just under 64 KiB.
        UpdateRules.require(cases.length() > 0 && cases.length() < 65536, "No update tests staged");
        JSONArray input = new JSONArray(new String(Files.readAllBytes(cases.toPath()), "UTF-8"));
        JSONArray output = new JSONArray();
        for (int index = 0; index < input.length(); index++) {
            JSONObject item = input.getJSONObject(index);
            String filename = item.getString("file");
            // Letters, digits, dot, underscore and dash only, so a name cannot contain a slash.
            UpdateRules.require(filename.matches("[A-Za-z0-9._-]+"), "Invalid test file");
            boolean accepted;
            String reason = "";
            try {
                verifyApk(new File(testDirectory, filename), new Candidate(item.getJSONObject("manifest")));
                accepted = true;
            } catch (Exception e) {
                accepted = false;
                reason = safe(e);
            }
            UpdateRules.require(accepted == item.getBoolean("accept") &&
                    (accepted || reason.contains(item.getString("reason"))),
                    "Update test failed: " + filename + " " + reason);
            output.put(new JSONObject().put("file", filename).put("accepted", accepted)
                    .put("reason", reason));
        }
        return new JSONObject().put("test", "update_apk_validation").put("passed", true)
                .put("cases", output).toString();
    }

    /**
     * Builds a sorted, de-duplicated set of UpdateRules.digest values, one per signing
     * certificate; an empty set is rejected.
     */
    private static Set<String> signers(PackageInfo info) {
        Set<String> result = new TreeSet<>();
        Signature[] signatures = info.signingInfo.getApkContentsSigners();
        for (Signature signature : signatures) result.add(UpdateRules.digest(signature.toByteArray()));
        UpdateRules.require(!result.isEmpty(), "Missing APK signer");
        return result;
    }

    /**
     * Two lowercase hex digits per byte; masking with 0xff avoids sign extension, e.g. byte -1
     * becomes "ff".
     */
    private static String hex(byte[] input) {
        StringBuilder builder = new StringBuilder();
        for (byte item : input) builder.append(String.format(Locale.US, "%02x", item & 0xff));
        return builder.toString();
    }

    /**
     * Text shown to the user: a null message becomes a generic prompt, and longer messages are cut
     * to 140 characters.
     */
    private static String safe(Exception error) {
        String text = error.getMessage();
        if (text == null) return "Please retry.";
        return text.length() > 140 ? text.substring(0, 140) : text;
    }

    /**
     * Logging failures are swallowed so they never change the outcome of an update step.
     */
    private void log(String stage, String detail) {
        try {
            AppLogs.get(app.getFilesDir()).diagnostic(new JSONObject()
                    .put("event", "app_update").put("stage", stage).put("detail", detail).toString());
        } catch (Exception ignored) { }
    }

    /**
     * Follows redirects by hand for up to six hops so each target URL passes UpdateRules.url
     * before any connection is opened; a relative Location is resolved against the current URL.
     */
    private static HttpURLConnection open(String url) throws Exception {
        String current = url;
        for (int redirect = 0; redirect < 6; redirect++) {
            UpdateRules.url(current);
            HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("User-Agent", "Corvane-Android-Miner-Updater");
            connection.setRequestProperty("Accept", "application/json, application/octet-stream");
            connection.setRequestProperty("Cache-Control", "no-cache");
            int status = connection.getResponseCode();
            if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                UpdateRules.require(location != null, "Redirect missing");
                current = new URL(new URL(current), location).toString();
                continue;
            }
            if (status != 200) {
                connection.disconnect();
                // 403 and 429 map to a busy message; any other non-200 status is reported with its
                // code.
                throw new IOException(status == 403 || status == 429 ? "Update service busy. Try again later." :
                        "Update request failed (" + status + ")");
            }
            return connection;
        }
        // Reached only after six redirect responses in a row.
        throw new IOException("Too many download redirects");
    }

    /**
     * Reads the whole body into memory, failing as soon as the total would exceed maximum, and
     * disconnects whether or not reading succeeds.
     */
    private static byte[] fetch(String url, int maximum) throws Exception {
        HttpURLConnection connection = open(url);
        try (InputStream input = connection.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                UpdateRules.require(output.size() + read <= maximum, "Update metadata too large");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
