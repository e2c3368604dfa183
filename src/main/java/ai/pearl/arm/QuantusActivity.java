package ai.pearl.arm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;

/// The QUANTUS screen: its own settings and live view over QuantusService, in the frame of the
/// PEARL/NOCK screen.
public class QuantusActivity extends Activity {
    private final Handler ui = new Handler(Looper.getMainLooper());
    private SharedPreferences settings;
    private EditText wallet, worker, pool;
    private Spinner duration, engine, workers;
    private TextView message, status, rate, found, accepted, results, fee, earnings;
    private boolean shown, wasActive, starting;

    private final Runnable tick = new Runnable() {
        @Override public void run() { refresh(); ui.postDelayed(this, 1000); }
    };

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(AppLanguage.wrap(base));
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        settings = getSharedPreferences("quantus_settings", MODE_PRIVATE);
        LinearLayout root = new LinearLayout(this), content = new LinearLayout(this),
                advanced = new LinearLayout(this);
        ScrollView scroll = MainActivity.frame(this, root, content, advanced);
        wallet = MainActivity.field(this, content, "QUANTUS payout address", settings.getString("wallet", ""));
        MainActivity.label(this, content, "QUANTUS uses its own wallet. No PEARL/NOCK addresses or fee ledger are shared.", MainActivity.MUTED, 12);
        status = MainActivity.label(this, content, "", MainActivity.ACCENT, 18);
        rate = MainActivity.label(this, content, "", MainActivity.TEXT, 16);
        TextView[] counters = MainActivity.results(this, content);
        found = counters[0];
        accepted = counters[1];
        results = counters[2];
        MainActivity.label(this, content, "Daily estimate", MainActivity.MUTED, 12);
        earnings = MainActivity.label(this, content, "", MainActivity.TEXT, 15);
        SimpleMinerUi.bindEarnings(this, earnings);

        worker = MainActivity.field(this, content, "Worker name", settings.getString("worker", MiningIdentity.DEFAULT_WORKER));
        pool = MainActivity.field(this, content, "Stratum TCP pool (host:port or [IPv6]:port)", settings.getString("pool", PoolEndpoint.DEFAULT));
        duration = MainActivity.choice(this, content, "Session duration", UiText.array(this, MainActivity.DURATIONS), settings.getInt("duration", 1));
        engine = MainActivity.choice(this, content, "Mining engine", UiText.array(this, new String[]{"Automatic",
                "CPU", "GPU", "CPU + GPU", "Hexagon (experimental)", "CPU + GPU + NPU"}), settings.getInt("engine", 0));
        int cores = Runtime.getRuntime().availableProcessors();
        String[] counts = new String[cores + 1];
        counts[0] = UiText.t(this, "Automatic · %s cores", cores);
        for (int count = 1; count <= cores; count++) counts[count] = Integer.toString(count);
        workers = MainActivity.choice(this, content, "CPU workers", counts, Math.min(cores, settings.getInt("workers", 0)));
        fee = MainActivity.label(this, content, "", MainActivity.MUTED, 12);
        MainActivity.label(this, content, "CPU power telemetry is not available in this initial QUANTUS build.", MainActivity.MUTED, 12);
        MainActivity.label(this, content, "CPU power: — · W/(MH/s): —", MainActivity.MUTED, 12);
        SimpleMinerUi.logs(this, content, MainActivity.TEXT, "QUANTUS");
        content.addView(advanced);
        SimpleMinerUi.basicSettings(content, advanced, wallet, status, earnings, rate, (View) found.getParent());

        message = MainActivity.controls(this, root, advanced, scroll, v -> start(), QuantusService.class);
        setContentView(root);
    }

    private void save() {
        settings.edit().putString("wallet", wallet.getText().toString())
                .putString("worker", worker.getText().toString())
                .putString("pool", pool.getText().toString())
                .putInt("duration", duration.getSelectedItemPosition())
                .putInt("engine", engine.getSelectedItemPosition())
                .putInt("workers", workers.getSelectedItemPosition()).apply();
    }

    /// The service checks every field and the one-miner rule; a refusal comes back through its
    /// snapshot and is shown by refresh().
    private void start() {
        save();
        message.setText("");
        Intent intent = new Intent(this, QuantusService.class)
                .putExtra("wallet", wallet.getText().toString().trim())
                .putExtra("worker", worker.getText().toString().trim())
                .putExtra("pool", pool.getText().toString().trim())
                .putExtra("seconds", MainActivity.DURATION_SECONDS[duration.getSelectedItemPosition()])
                .putExtra("engine", MainActivity.ENGINES[engine.getSelectedItemPosition()]);
        if (workers.getSelectedItemPosition() > 0) intent.putExtra("threads", workers.getSelectedItemPosition());
        starting = true;
        startService(intent);
    }

    private void refresh() {
        JSONObject state = QuantusService.snapshot(this);
        boolean active = QuantusService.running && state.optBoolean("active", false);
        if (starting && !active && state.has("status") && !state.has("started_elapsed")) {
            message.setText(AppLanguage.text(this, state.optString("status")));
            starting = false;
        }
        if (active) starting = false;
        status.setText(UiText.status(this, state, active));
        rate.setText(UiText.t(this, "QUANTUS · actual nonce hashes per second") + String.format(AppLanguage.locale(this),
                ": %.3f MH/s", state.optDouble("hashes_per_second", 0) / 1_000_000));
        found.setText(UiText.t(this, "Found results") + ": " + UiText.number(this, state.optLong("user_found")));
        accepted.setText(UiText.t(this, "Accepted results") + ": " + UiText.number(this, state.optLong("user_accepted")));
        results.setText(UiText.results(this, state, "user_"));
        String address = state.optString("pool", pool.getText().toString().trim());
        fee.setText(MainActivity.fee(this, state, address));
        SimpleMinerUi.updateEarnings(this, earnings, EarningsRepository.get(this).display("quantus",
                state.optDouble("personal_peak_mhs", 0), address, false));
        if (shown && wasActive && !active && state.has("started_elapsed")) SimpleMinerUi.report(this, state, false);
        wasActive = active;
        shown = true;
    }

    @Override protected void onResume() {
        super.onResume();
        ui.post(tick);
    }

    @Override protected void onPause() {
        save();
        ui.removeCallbacks(tick);
        super.onPause();
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        if (!SimpleMinerUi.exported(this, code, result, data)) super.onActivityResult(code, result, data);
    }
}
