/*
 * Stores one live-session snapshot as a JSON string under "snapshot" in the private "live_session"
 * preferences. `write` serializes the whole object, and `read` parses it back and passes the
 * "status", "fee_status" and "error_message" values through `LegacyEnglish.text`. Unreadable data
 * yields an empty object, which `SessionReport.text` reports as no recorded session.
 */
package ai.pearl.arm;

import android.content.Context;

import org.json.JSONObject;

final class SessionState {
    static JSONObject read(Context context) {
        try {
            // With nothing stored, the "{}" default parses to an empty object.
            JSONObject state = new JSONObject(context.getSharedPreferences("live_session", Context.MODE_PRIVATE)
                    .getString("snapshot", "{}"));
            for (String key : new String[] {"status", "fee_status", "error_message"}) {
                if (state.has(key)) state.put(key, LegacyEnglish.text(state.optString(key)));
            }
            return state;
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * `apply` updates the in-memory preferences at once and writes to disk in the background, so a
     * following `read` already sees the new snapshot.
     */
    static void write(Context context, JSONObject state) {
        context.getSharedPreferences("live_session", Context.MODE_PRIVATE)
                .edit().putString("snapshot", state.toString()).apply();
    }
}
