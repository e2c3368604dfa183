/*
 * Produces user-facing text in the app's language by looking English templates up in UiCatalog and
 * formatting them with the app locale. localize maps known English messages, including ones ending
 * in a variable value, onto catalog templates. statusKey reduces a raw miner status and connection
 * state to a fixed set of catalog keys. The earnings and session helpers rebuild estimate text and
 * JSON statistics into localized multi-line text, all through t.
 */
package ai.pearl.arm;

import android.content.Context;
import android.os.SystemClock;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.StringJoiner;

import org.json.JSONObject;

final class UiText {
    /**
     * Formats only when arguments are given, so a template without arguments is returned exactly
     * as the catalog holds it.
     */
    static String t(Context context, String template, Object... arguments) {
        String text = UiCatalog.get(AppLanguage.locale(context).getLanguage(), template);
        return arguments.length == 0 ? text :
                String.format(AppLanguage.locale(context), text, arguments);
    }

    static String number(Context context, long value) {
        return NumberFormat.getIntegerInstance(AppLanguage.locale(context)).format(value);
    }

    /**
     * An exact catalog key is checked first. Prefix rules then cut out the variable part and put
     * it back into the translated template, so "Download update (12 MB)" passes "12 MB". Update
     * failures and "Invalid"/"Missing" messages are replaced by a generic message.
     */
    static String localize(Context context, String text) {
        if (text == null) return "";
        if (UiCatalog.ROWS.containsKey(text)) return t(context, text);
        if (text.startsWith("Downloading update: "))
            return t(context, "Downloading update: %s",
                    text.substring("Downloading update: ".length()));
        if (text.startsWith("Update available: "))
            return t(context, "Update available: %s",
                    text.substring("Update available: ".length()));
        if (text.startsWith("Download update (") && text.endsWith(")"))
            return t(context, "Download update (%s)",
                    text.substring("Download update (".length(), text.length() - 1));
        if (text.startsWith("Automatic · ") && text.endsWith(" cores"))
            return t(context, "Automatic · %s cores",
                    text.substring("Automatic · ".length(), text.length() - " cores".length()));
        if (text.startsWith("Update download failed:") ||
                text.startsWith("Could not install update:") ||
                text.startsWith("Installation failed"))
            return t(context, "Update failed. See logs for details.");
        if (text.startsWith("Invalid ") || text.startsWith("Missing "))
            return t(context, "Please check your settings.");
        return text;
    }

    static String[] array(Context context, String[] values) {
        // Works on a clone, so the caller's array keeps its original values.
        String[] localized = values.clone();
        for (int index = 0; index < localized.length; index++)
            localized[index] = localize(context, localized[index]);
        return localized;
    }

    static String status(Context context, JSONObject stats, boolean active) {
        return t(context, statusKey(stats.optString("status", ""),
                stats.optString("connection_state"), active, stats.has("started_elapsed")));
    }

    /**
     * The order of checks decides priority. A status of "reconnect after error" yields the error
     * key, not reconnecting. Whether mining is active is checked before the connection state, so a
     * stopped miner shows Stopped, or Ready to start if no session was recorded. The status is
     * lowercased with Locale.ROOT, but connectionState is matched exactly.
     */
    static String statusKey(String status, String connectionState, boolean active, boolean hasStats) {
        String value = status.toLowerCase(Locale.ROOT);
        if (value.contains("temperature") || value.contains("cooling") || value.contains("cool down"))
            return "Paused: high temperature";
        if (value.contains("stopping")) return "Stopping";
        if (value.contains("error") || value.contains("failed") || value.startsWith("miner exited") || value.startsWith("invalid ") || value.startsWith("missing "))
            return "Mining error. Open Details.";
        if (!active) return hasStats ? "Stopped" : "Ready to start";
        if (connectionState.equals("reconnecting") || value.contains("reconnect"))
            return "Reconnecting to pool";
        if (connectionState.equals("connecting") || value.contains("connecting"))
            return "Connecting to pool";
        if (connectionState.equals("preparing") || value.contains("prepar"))
            return "Preparing mining";
        return "Mining in progress";
    }

    /**
     * Expects a first line such as "≈ 1.2 USD · 1.1 EUR", which becomes "≈ 1.2 USD/day · 1.1
     * EUR/day" plus the peak note. The exchange-rate attribution line is added only when the
     * estimate mentions "FX: ". Without "≈ ", a keyword picks one of three fixed messages.
     */
    static String compactEarnings(Context context, String estimate) {
        if (estimate.contains("≈ ")) {
            String currencies = estimate.split("\n")[0].split("≈ ", 2)[1];
            StringJoiner localized = new StringJoiner(" · ");
            for (String currency : currencies.split(" · "))
                localized.add(currency.contains("unavailable") ?
                        t(context, "Estimate unavailable") : t(context, "%s/day", currency));
            return "≈ " + localized + "\n" + t(context, "At your session peak")
                    + (estimate.contains("FX: ") ?
                    "\nFX: https://www.exchangerate-api.com" : "");
        }
        return t(context, estimate.contains("waiting") ? "Waiting for mining to start" :
                estimate.contains("stale") ? "Source data is out of date" :
                        "Estimate unavailable");
    }

    static String earningsInfo(Context context, String estimate) {
        if (!estimate.contains("≈ ")) return compactEarnings(context, estimate);
        String[] lines = estimate.split("\n");
        StringBuilder output = new StringBuilder(compactEarnings(context, estimate));
        if (lines.length > 1) {
            // The second line has the form "Peak X · Data: Y". The leading "Peak " is removed
            // before X is shown, and Y is shown only when present.
            String[] peak = lines[1].split(" · Data: ", 2);
            output.append("\n\n").append(t(context, "Peak: %s",
                    peak[0].replaceFirst("^Peak ", "")));
            if (peak.length == 2)
                output.append("\n").append(t(context, "Data updated: %s", peak[1]));
        }
        // The fee and exclusion notes are chosen by phrases in the raw estimate text, so the
        // source and this method must use the same wording.
        output.append("\n\n").append(t(context, estimate.contains("custom pool fee excluded") ?
                "After developer fee" : "After developer and pool fees"))
                .append(estimate.contains("custom pool fee excluded") ?
                        "\n" + t(context, "Custom pool fee is unknown and excluded") : "")
                .append("\n").append(t(context, "Before electricity"))
                .append(estimate.contains("NOCK not included") ?
                        "\n" + t(context, "NOCK rewards are not included") : "");
        return output.toString();
    }

    static String poolFee(Context context, String pool, int devFeeBasisPoints) {
        return t(context, "Pool: %s · Developer fee: %s%%", pool, number(context, devFeeBasisPoints / 100));
    }

    /**
     * Prefixed keys, for example "user_submitted", win over unprefixed ones. For pending results
     * the order is prefix+unknown, prefix+unconfirmed, unknown, unconfirmed, then 0.
     */
    static String results(Context context, JSONObject data, String prefix) {
        return t(context, "Submitted: %s · rejected: %s · pending: %s",
                number(context, data.optLong(prefix + "submitted", data.optLong("submitted"))),
                number(context, data.optLong(prefix + "rejected", data.optLong("rejected"))),
                number(context, data.optLong(prefix + "unknown",
                        data.optLong(prefix + "unconfirmed",
                                data.optLong("unknown", data.optLong("unconfirmed"))))));
    }

    static String summary(Context context, JSONObject data, boolean gpu) {
        if (!data.has("started_elapsed")) return t(context, "No recorded session.");
        // An active session measures from started_elapsed on the same elapsedRealtime clock, with
        // negatives clamped to 0. A stopped session uses the stored elapsed_seconds, so 3725
        // seconds shows as 1:02:05.
        long seconds = data.optBoolean("active") ?
                Math.max(0, (SystemClock.elapsedRealtime() -
                        data.optLong("started_elapsed")) / 1000) : data.optLong("elapsed_seconds", 0);
        return status(context, data, data.optBoolean("active")) + "\n"
                + t(context, "Pool: %s", data.optString("pool")) + "\n"
                + t(context, "Worker: %s", data.optString("personal_worker",
                data.optString("worker", "worker"))) + "\n"
                + t(context, "Duration: %s", String.format(Locale.ROOT, "%d:%02d:%02d",
                seconds / 3600, seconds / 60 % 60, seconds % 60)) + "\n"
                + t(context, "Calculations: %s", number(context,
                data.optLong(gpu ? "tiles" : "hashes"))) + "\n"
                + results(context, data, "user_") + "\n"
                + t(context, "Accepted developer results: %s",
                number(context, data.optLong("dev_accepted")));
    }
}
