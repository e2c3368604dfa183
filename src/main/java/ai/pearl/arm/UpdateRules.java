/*
 * Holds static checks for update metadata. Each failed check throws IllegalArgumentException
 * through require with a message. asset ties a download URL to its release tag and a numbered
 * build folder, then applies url. manifest checks package, version, architecture, Android level,
 * size and checksum format, and digest produces the lowercase SHA-256 hex to compare against the
 * manifest value.
 */
package ai.pearl.arm;

import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Pattern;

final class UpdateRules {
    static final String API = "https://updates.example/downloads/android/latest.json";
    /**
     * 300 MiB, that is 300 × 1024 × 1024 bytes.
     */
    static final long MAX_APK = 314572800L;

    static void require(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }

    static boolean hash(String value) {
        return value != null && value.matches("[0-9a-fA-F]{64}");
    }

    /**
     * Port -1 means no explicit port, so only the default HTTPS port passes. The path must stay
     * under the downloads folder, with no percent-encoding or ".." segments.
     */
    static void url(String value) {
        URI uri = URI.create(value);
        String host = uri.getHost();
        require("https".equals(uri.getScheme()) && uri.getUserInfo() == null &&
                        uri.getFragment() == null && uri.getPort() == -1,
                "Invalid update URL");
        require("updates.example".equals(host) && uri.getRawQuery() == null &&
                uri.getRawPath().startsWith("/downloads/android/") &&
                        !uri.getRawPath().contains("%") && !uri.getRawPath().contains(".."),
                "Untrusted update host");
    }

    static void asset(String value, String tag, String asset) {
        require(tag != null && tag.matches("v[0-9]+\\.[0-9]+\\.[0-9]+(?:-[A-Za-z0-9.-]+)?"),
                "Invalid release tag");
        require(asset != null && asset.matches("[A-Za-z0-9._-]+"),
                "Invalid asset name");
        // For tag "v1.2.3" and asset "app.apk", the URL must be the fixed prefix plus
        // "1.2.3-build", followed by something like "17/app.apk". The build number has no leading
        // zero, and the asset is matched literally through Pattern.quote.
        String prefix = "https://updates.example/downloads/android/" +
                tag.substring(1) + "-build";
        require(value.startsWith(prefix) && value.substring(prefix.length()).matches(
                "[1-9][0-9]*/" + Pattern.quote(asset)), "Wrong release asset URL");
        url(value);
    }

    static void manifest(String packageName, long code, long installedCode, String abi,
                         int minSdk, int sdk, long size, String sha256) {
        require("ai.pearl.arm".equals(packageName), "Wrong update package");
        // The upper bound keeps the version code within a positive int.
        require(code > installedCode && code <= 0x7fffffff,
                "Update is not newer than installed build");
        require("arm64-v8a".equals(abi), "Wrong update architecture");
        require(minSdk >= 29 && minSdk <= sdk,
                "Update requires a newer Android version");
        require(size > 0 && size <= MAX_APK, "Invalid APK size");
        require(hash(sha256), "Invalid APK checksum");
    }

    static String digest(byte[] bytes) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder output = new StringBuilder();
            // Masking with 0xff turns negative bytes into 00 to ff, so the result is always 64 hex
            // characters and matches what hash accepts.
            for (byte value : hash) output.append(String.format(Locale.US, "%02x", value & 0xff));
            return output.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }
}
