/*
 * Builds and rearranges the views of the miner screens and runs their dialogs and text-file
 * exports, all through static methods that take the Activity as context. The layout helpers
 * restructure existing view trees by detaching children with move and re-adding them in a new
 * order. Export takes two steps: requestExport, called directly or from the report dialog, opens
 * the system document picker with request code 2042 for logs or 2043 for a report, and the
 * activity must pass the picker's result to exported, which writes the file. Log reads and file
 * writes share one single-thread executor and post their outcome back to the UI thread.
 */
package ai.pearl.arm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import org.json.JSONObject;

/// Presentation helpers shared by the standalone Pearl and Quantus interfaces:
/// buttons, links, layout adjustments, dialogs and log/report export.
final class SimpleMinerUi {
    /**
     * Targets of the two header links; header picks one by the label's first word and open hands
     * it to an ACTION_VIEW intent.
     */
    static final String SITE = "https://minerhub.example/";
    static final String DISCORD = "https://chat.example/minerhub";

    /**
     * Converts density-independent pixels to pixels by rounding value times the display density,
     * e.g. 48 at density 2.75 gives 132.
     */
    static int dp(Context c, int value) {
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    /**
     * Builds a button with unchanged letter case, translated text and a 48 dp minimum height,
     * which keeps it an adequate touch target.
     */
    static Button button(Activity a, String text, int color) {
        Button button = new Button(a);
        button.setAllCaps(false);
        button.setText(AppLanguage.text(a, text));
        button.setTextColor(color);
        button.setMinHeight(dp(a, 48));
        button.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFF1B2426));
        return button;
    }

    /**
     * Without the catch, a device with no app that handles ACTION_VIEW for the URL would crash
     * here; a short toast is shown instead.
     */
    static void open(Activity a, String url) {
        try {
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            toast(a, "No browser available");
        }
    }

    static void toast(Activity a, String value) {
        Toast.makeText(a, AppLanguage.text(a, value), Toast.LENGTH_SHORT).show();
    }

    /**
     * Adds a horizontal strip with two equal-width link labels; the label starting with "Discord"
     * aligns right and opens DISCORD, the other aligns left and opens SITE.
     */
    static void header(Activity a, LinearLayout root, int color) {
        LinearLayout strip = new LinearLayout(a);
        for (String label : new String[]{"MinerHub ↗", "Discord ↗"}) {
            android.widget.TextView link = new android.widget.TextView(a);
            link.setText(label);
            link.setTextColor(color);
            link.setTextSize(14);
            link.setMinHeight(dp(a, 48));
            link.setPadding(8, 8, 8, 8);
            link.setGravity(android.view.Gravity.CENTER_VERTICAL
                    | (label.startsWith("Discord") ? android.view.Gravity.RIGHT : android.view.Gravity.LEFT));
            link.setOnClickListener(v -> open(a, label.startsWith("Discord") ? DISCORD : SITE));
            // Width 0 with weight 1 splits the strip evenly between the two labels whatever their
            // text length.
            strip.addView(link, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(strip);
    }

    /**
     * Detaching first is required because ViewGroup.addView throws IllegalStateException for a
     * view that already has a parent.
     */
    static void move(View child, LinearLayout parent) {
        if (child.getParent() instanceof ViewGroup) ((ViewGroup) child.getParent()).removeView(child);
        parent.addView(child);
    }

    /// Keeps the first rows, the three step buttons with their labels and the result
    /// help in the main content; all remaining views move to Advanced.
    static void basicSettings(LinearLayout content, LinearLayout advanced, View diagnostic,
                              View registration, View hybrid, View advancedOptions,
                              View resultHelp) {
        // Takes a snapshot of the children first, since moving views below changes the child
        // indices of content.
        java.util.List<View> old = new java.util.ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) old.add(content.getChildAt(i));
        java.util.List<View> basic = new java.util.ArrayList<>();
        // The first two rows always stay.
        basic.add(old.get(0));
        // Requires content to have at least two children; with fewer, these get calls throw
        // IndexOutOfBoundsException.
        basic.add(old.get(1));
        for (View stage : new View[]{diagnostic, registration, hybrid}) {
            // indexOf returns -1 for a step not in content; the index > 0 check then skips the
            // label, and it also skips one at position 0, which has nothing above it.
            int index = old.indexOf(stage);
            // The step label sits immediately above its button; keep that pair together.
            if (index > 0) basic.add(old.get(index - 1));
            basic.add(stage);
            // The optional advancedOptions view is placed straight after the registration step, so
            // it stays in the main content.
            if (stage == registration && advancedOptions != null) basic.add(advancedOptions);
        }
        basic.add(resultHelp);
        // Adding advanced last keeps the Advanced panel at the bottom of content and stops the
        // next loop from moving it into itself.
        basic.add(advanced);
        // Every other view keeps its original relative order when moved to the end of the Advanced
        // panel.
        for (View child : old) if (!basic.contains(child)) move(child, advanced);
        for (View child : basic) if (child.getParent() instanceof ViewGroup) ((ViewGroup) child.getParent()).removeView(child);
        // The kept views are detached before clearing, then re-added in the order of the basic
        // list.
        content.removeAllViews();
        for (View child : basic) content.addView(child);
    }


    /// Moves the controls and the Advanced toggle into a footer bar.
    static void dock(Activity a, LinearLayout root, LinearLayout controls, Button show,
                     LinearLayout advanced, ScrollView scroll, int color) {
        // Vertical footer that will hold the controls row and, below it, the Advanced toggle.
        LinearLayout footer = new LinearLayout(a);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setPadding(dp(a, 12), dp(a, 6), dp(a, 12), dp(a, 4));
        footer.setBackgroundColor(color);
        // Stack the controls only on narrow screens with a large font scale.
        Configuration configuration = a.getResources().getConfiguration();
        // Both conditions must hold, e.g. 340 dp wide at font scale 1.3 stacks, while 340 dp at
        // 1.0 or 400 dp at 1.5 stays horizontal.
        boolean narrow = configuration.screenWidthDp < 360 && configuration.fontScale >= 1.3f;
        controls.setOrientation(narrow ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        for (int i = 0; i < controls.getChildCount(); i++) {
            View child = controls.getChildAt(i);
            // Only buttons are resized; any other child of controls keeps its layout parameters.
            if (!(child instanceof Button)) continue;
            child.setMinimumHeight(dp(a, 52));
            LinearLayout.LayoutParams parameters =
                    (LinearLayout.LayoutParams) child.getLayoutParams();
            parameters.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (narrow) {
                // Full width without weight when the row is vertical.
                parameters.width = ViewGroup.LayoutParams.MATCH_PARENT;
                parameters.weight = 0;
            }
            child.setLayoutParams(parameters);
        }
        move(controls, footer);
        move(show, footer);
        show.setMinHeight(dp(a, 48));
        show.setOnClickListener(v -> {
            // The new state is taken from the current visibility, so each tap toggles the panel
            // between VISIBLE and GONE.
            boolean open = advanced.getVisibility() != View.VISIBLE;
            advanced.setVisibility(open ? View.VISIBLE : View.GONE);
            // Scroll to the panel when it opens, back to the top when it closes.
            scroll.postDelayed(() -> scroll.smoothScrollTo(0, open ? advanced.getTop() : 0), 80);
        });
        // The footer goes below whatever root already holds, so callers should dock after building
        // the rest of the root.
        root.addView(footer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /// Makes the bottom page selector robust on compact screens by keeping full-height labels visible.
    static void adaptNavigation(Activity a, LinearLayout navigation) {
        for (int i = 0; i < navigation.getChildCount(); i++) {
            View child = navigation.getChildAt(i);
            // Each child must already have layout parameters; a child without them would cause a
            // NullPointerException on the next line.
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            child.setMinimumHeight(dp(a, 48));
            if (child instanceof android.widget.TextView) {
                android.widget.TextView label = (android.widget.TextView) child;
                label.setMaxLines(1);
                // Text shrinks in 1 sp steps from 15 sp down to 10 sp so a single-line label fits
                // the width instead of being clipped.
                label.setAutoSizeTextTypeUniformWithConfiguration(10, 15, 1, TypedValue.COMPLEX_UNIT_SP);
            }
            child.setLayoutParams(lp);
        }
    }

    /// Explains the result counter when tapped.
    static void resultHelp(Activity a, View leading, boolean accepted) {
        // The description names the counter for screen readers, and accepted chooses both it and
        // the dialog text.
        leading.setContentDescription(UiText.t(a, accepted ? "Accepted results" : "Found results"));
        leading.setOnClickListener(v -> new AlertDialog.Builder(a)
                .setTitle(UiText.t(a, "Results help"))
                .setMessage(UiText.t(a, accepted ? "Accepted results have been confirmed by the pool. They are not the same as a paid wallet balance."
                        : "A found result meets the mining target. The pool must still verify and accept it."))
                .setPositiveButton(UiText.t(a, "Close"), null).show());
        // Focusable lets keyboard and accessibility navigation reach the counter and trigger the
        // dialog.
        leading.setFocusable(true);
    }

    /// Makes estimate links tappable and shows the calculation details on tap.
    static void bindEarnings(Activity a, android.widget.TextView value) {
        // Disabling auto-linking leaves only the explicit URLSpan set in updateEarnings;
        // LinkMovementMethod makes that span respond to taps.
        value.setAutoLinkMask(0);
        value.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
        value.setOnClickListener(v -> {
            Object raw = value.getTag();
            // The tag holds the technical text set by updateEarnings; before the first update
            // there is nothing to show, so the tap is ignored.
            if (raw == null) return;
            showText(a, UiText.t(a, "Estimate details"), UiText.earningsInfo(a, raw.toString()));
        });
        value.setContentDescription(UiText.t(a, "Tap for calculation details"));
    }

    static void updateEarnings(Activity a, android.widget.TextView value, String technical) {
        // The tag is stored before the unchanged-text check, so the details dialog always uses the
        // newest technical text even when the visible text is unchanged.
        value.setTag(technical);
        String compact = UiText.compactEarnings(a, technical)
                .replace("FX: https://www.exchangerate-api.com", "ExchangeRate-API ↗");
        SpannableString text = new SpannableString(compact);
        // Skip the update when the text is unchanged.
        if (text.toString().contentEquals(value.getText())) return;
        String marker = "ExchangeRate-API ↗";
        int start = text.toString().indexOf(marker);
        // The link span runs from the marker's start to the end of the text, so anything after the
        // marker is also part of the link.
        if (start >= 0)
            text.setSpan(new URLSpan("https://www.exchangerate-api.com"),
                    start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        value.setText(text);
    }

    static void showText(Activity a, String title, String body) {
        android.widget.TextView text = new android.widget.TextView(a);
        text.setPadding(dp(a, 20), dp(a, 12), dp(a, 20), dp(a, 12));
        // Web URLs in the body become links and the text is selectable for copying; the ScrollView
        // keeps long bodies readable inside the dialog.
        text.setAutoLinkMask(Linkify.WEB_URLS); text.setText(body); text.setTextIsSelectable(true);
        ScrollView scroll = new ScrollView(a); scroll.addView(text);
        new AlertDialog.Builder(a).setTitle(title).setView(scroll)
                .setPositiveButton(UiText.t(a, "Close"), null).show();
    }

    /**
     * The dialog shows the summary; Technical data opens the raw JSON, and Save only opens the
     * picker with code 2043, while exported builds the file contents again when the result
     * arrives.
     */
    static void report(Activity a, JSONObject technical, boolean pearl) {
        new AlertDialog.Builder(a).setTitle(UiText.t(a, "Session report"))
                .setMessage(UiText.summary(a, technical, pearl))
                .setNegativeButton(UiText.t(a, "Close"), null)
                .setNeutralButton(UiText.t(a, "Technical data"),
                        (dialog, which) -> showText(a, UiText.t(a, "Technical data"), technical.toString()))
                .setPositiveButton(UiText.t(a, "Save"), (dialog, which) ->
                        requestExport(a, pearl ? "PEARL" : "QUANTUS", 2043, "report")).show();
    }

    static void requestExport(Activity a, String name, int code, String kind) {
        // The name has the form MinerHub-<name>-<kind>-<yyyyMMdd-HHmmss>.txt; Locale.ROOT keeps
        // the timestamp digits ASCII in every device locale.
        String file = "MinerHub-" + name + "-"
                + kind + "-" + new java.text.SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT)
                .format(new java.util.Date()) + ".txt";
        Intent export = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TITLE, file);
        try {
            // The code comes back in the activity's onActivityResult, which must forward it to
            // exported for the file to be written.
            a.startActivityForResult(export, code);
        } catch (ActivityNotFoundException e) {
            toast(a, "File picker unavailable");
        }
    }

    static void logs(Activity a, LinearLayout root, int color, String product) {
        // Two equal-width buttons: one toggles the log panel, the other starts a log export with
        // request code 2042.
        LinearLayout row = new LinearLayout(a); Button show = button(a, "Logs", color), export = button(a, "Export logs", color);
        row.addView(show, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(export, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(row);
        LinearLayout panel = new LinearLayout(a); panel.setOrientation(LinearLayout.VERTICAL); panel.setVisibility(View.GONE); root.addView(panel);
        android.widget.TextView title = new android.widget.TextView(a); title.setText(UiText.t(a, "Last 10 minutes")); title.setTextColor(color); panel.addView(title);
        android.widget.TextView text = new android.widget.TextView(a); text.setTextColor(color); text.setTextSize(11); text.setTextIsSelectable(true); panel.addView(text);
        Button refresh = button(a, "Refresh", color); panel.addView(refresh);
        // One shared read action serves both the panel toggle and Refresh; disabling Refresh until
        // the read ends keeps taps from queueing repeated reads.
        Runnable read = () -> {
            refresh.setEnabled(false);
            LOG_IO.execute(() -> {
                String value;
                try {
                    String all = AppLogs.get(a.getFilesDir()).readMining();
                    // Keeps only the last 6000 characters, e.g. a 10000-character log is shown
                    // from index 4000 onwards.
                    value = all.substring(Math.max(0, all.length() - 6000));
                    if (value.isEmpty()) value = UiText.t(a, "No recorded session.");
                } catch (IOException e) {
                    value = UiText.t(a, "Logs unavailable");
                }
                // A final copy is needed because the lambda below cannot capture value, which is
                // assigned more than once.
                String result = value;
                // The TextView and button may only be changed on the UI thread, so the result is
                // posted back there.
                a.runOnUiThread(() -> {
                    text.setText(result);
                    refresh.setEnabled(true);
                });
            });
        };
        refresh.setOnClickListener(v -> read.run());
        show.setOnClickListener(v -> {
            boolean open = panel.getVisibility() != View.VISIBLE;
            panel.setVisibility(open ? View.VISIBLE : View.GONE);
            // Only opening the panel triggers a read; closing just hides it and keeps the old
            // text.
            if (open) read.run();
        });
        export.setOnClickListener(v -> requestExport(a, product, 2042, "logs"));
    }

    /**
     * Returns false for request codes other than 2042 and 2043 so the caller can handle them; a
     * cancelled or empty result is still consumed and returns true.
     */
    static boolean exported(Activity a, int code, int result, Intent data) {
        if (code != 2042 && code != 2043) return false;
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) return true;
        Uri uri = data.getData();
        LOG_IO.execute(() -> {
            try (OutputStream output = a.getContentResolver().openOutputStream(uri)) {
                // openOutputStream may return null, which is turned into an IOException so it
                // reaches the failure toast below.
                if (output == null) throw new IOException();
                if (code == 2042) {
                    AppLogs.get(a.getFilesDir()).exportRecent(output);
                } else {
                    // The report source is chosen by activity type: MainActivity reads
                    // SessionState, any other activity takes a QuantusService snapshot.
                    boolean pearl = a instanceof MainActivity;
                    JSONObject technical = pearl ? SessionState.read(a) : QuantusService.snapshot(a);
                    // The saved report adds the JSON indented by two spaces after the summary,
                    // unlike the single-line JSON in the Technical data dialog.
                    String text = UiText.summary(a, technical, pearl) + "\n\n" + UiText.t(a, "Technical data") + "\n" + technical.toString(2);
                    output.write(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                }
                a.runOnUiThread(() -> toast(a, code == 2042 ? "Logs saved" : "Report saved"));
            } catch (Exception e) {
                a.runOnUiThread(() -> toast(a, code == 2042 ? "Could not save logs" : "Unable to save"));
            }
        });
        return true;
    }
    /**
     * A single thread runs log reads and exports one at a time in submission order, shared by
     * every activity that uses these helpers.
     */
    private static final java.util.concurrent.ExecutorService LOG_IO = java.util.concurrent.Executors.newSingleThreadExecutor();
}
