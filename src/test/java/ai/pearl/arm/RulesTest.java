/*
 * Checks the app's rules and public calls without the UI. It covers pool, identity and
 * share-difficulty parsing; the fee schedule and fee ledgers with their saved state; thermal,
 * power and counter math; and localized text. It also covers the timed log, update checks,
 * earnings math, worker profiles, session reports and HVX probe preparation. Most refusals are
 * compared by exact message through refused, so changing user-facing error text means changing
 * these expectations too.
 */
package ai.pearl.arm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on, and the public calls, one group of cases a test. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Robolectric application context; its files directory receives the fee, log, profile and
     * native files written below.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private static final String PEARL = "prl1" + "q".repeat(40);

    /**
     * Exception.class accepts any thrown type, so these cases pin only the message, not the
     * exception class.
     */
    private static void refused(String message, ThrowingRunnable call) {
        assertEquals(message, assertThrows(Exception.class, call).getMessage());
    }

    @Test
    public void poolEndpointNormalizesAndRefuses() {
        // IPv6 is lowercased and leading zeros dropped, and of two equal zero runs the first is
        // compressed; an IPv4-mapped tail is rewritten as hex groups.
        assertEquals("[2001:db8::1:0:0:1]:3333", PoolEndpoint.parse("[2001:0DB8:0:0:1:0:0:1]:3333").toString());
        assertEquals("[::ffff:102:304]:1", PoolEndpoint.parse("[::ffff:1.2.3.4]:1").toString());
        // Host names are lowercased and a trailing dot is dropped, and the default check below
        // applies the same normalization.
        assertEquals("pool.example:80", PoolEndpoint.parse("Pool.Example.:80").toString());
        assertEquals("1.2.3.4:65535", PoolEndpoint.parse("1.2.3.4:65535").toString());
        assertTrue(PoolEndpoint.parse("POOLMOUILLAY.COM.:3361").isDefault());
        // The default pool carries 200 basis points and the custom pool here 400.
        assertEquals(200, PoolEndpoint.parse(PoolEndpoint.DEFAULT).feeRateBps());
        assertEquals(400, PoolEndpoint.parse("pool.example:3333").feeRateBps());
        // Each bad input has one flaw: short or zero-padded IPv4, unbracketed IPv6, port 0 or
        // 65536, no colon after the bracket, a leading hyphen, a space, a doubled '::', nine
        // groups, no port, or nothing.
        for (String bad : new String[]{"1.2.3:80", "01.2.3.4:1", "::1:3333", "host:0", "host:65536", "[::1]3333",
                "-a.com:1", "a b:1", "[1::2::3]:1", "[1:2:3:4:5:6:7:8:9]:1", "host", ""})
            refused("Invalid pool: use host:port or [IPv6]:port (1-65535).", () -> PoolEndpoint.parse(bad));
    }

    @Test
    public void miningIdentityParsesAddressesAndWorkers() {
        // Surrounding spaces are trimmed, and '+' joins a PEARL and a NOCK address into one merged
        // login.
        MiningIdentity merged = MiningIdentity.parse("  " + PEARL + "+" + MiningIdentity.DEVELOPER_NOCK + " ");
        assertEquals(PEARL + "+" + MiningIdentity.DEVELOPER_NOCK, merged.login());
        assertTrue(merged.merged());
        assertFalse(MiningIdentity.parse(PEARL).merged());
        refused("Missing PEARL address.", () -> MiningIdentity.parse(null));
        refused("Use PEARL or PEARL+NOCK.", () -> MiningIdentity.parse(PEARL + "+a+b"));
        // The PEARL address is case-sensitive, and a dotted worker suffix is refused because
        // workers go through worker() instead.
        refused("Invalid PEARL address. Enter the worker separately.", () -> MiningIdentity.parse(PEARL.toUpperCase(Locale.ROOT)));
        refused("Invalid PEARL address. Enter the worker separately.", () -> MiningIdentity.parse(PEARL + ".rig1"));
        refused("Missing or oversized NOCK address.", () -> MiningIdentity.parse(PEARL + "+"));
        refused("Invalid NOCK address. Preserve its case and enter the worker separately.", () -> MiningIdentity.parse(PEARL + "+abc0"));
        assertEquals("rig_1.a-b", MiningIdentity.worker("rig_1.a-b"));
        refused("Worker: 1 to 48 letters, digits, dots, hyphens or underscores.", () -> MiningIdentity.worker("a".repeat(49)));
        refused("Worker: 1 to 48 letters, digits, dots, hyphens or underscores.", () -> MiningIdentity.worker("rig 1"));
        // With true the phase worker is fixed as "devfee", so an invalid name passed here is not
        // checked.
        assertEquals("devfee", MiningIdentity.phaseWorker("not valid", true));
        assertEquals(MiningIdentity.DEVELOPER_PEARL + "+" + MiningIdentity.DEVELOPER_NOCK, MiningIdentity.developerLogin(true));
    }

    @Test
    public void shareDifficultyAndFeeSchedule() {
        // Blank input gives an empty string for the pool default; numbers are trimmed and trailing
        // zeros removed, so " 16.500 " becomes "16.5".
        assertEquals("", ShareDifficulty.parse("  "));
        assertEquals("16.5", ShareDifficulty.parse(" 16.500 "));
        assertEquals("100", ShareDifficulty.parse("100"));
        // Exponent notation fails as not a plain number, while zero and the 16-digit value fail
        // the range check instead.
        refused("Share difficulty: enter a positive number, or leave empty for pool default.", () -> ShareDifficulty.parse("1e5"));
        refused("Share difficulty is out of range.", () -> ShareDifficulty.parse("0"));
        refused("Share difficulty is out of range.", () -> ShareDifficulty.parse("9007199254740992"));
        // The first argument matches the pool rates above (200, 400). A period of 60 comes back
        // whole, 0 gives 0, and a true last flag cuts 600 to 10.
        assertEquals(573, FeeSchedule.userSeconds(200, 600, false, false));
        assertEquals(945, FeeSchedule.userSeconds(400, 1000, false, false));
        assertEquals(60, FeeSchedule.userSeconds(200, 60, false, false));
        assertEquals(10, FeeSchedule.userSeconds(200, 600, false, true));
        assertEquals(2940, FeeSchedule.userSeconds(200, 3600));
        assertEquals(1440, FeeSchedule.userSeconds(400, 3600));
        assertEquals(0, FeeSchedule.userSeconds(200, 0));
        // Rate 300, neither pool rate, is refused, and validateDiagnostic refuses both pairs
        // shown.
        assertThrows(IllegalArgumentException.class, () -> FeeSchedule.userSeconds(300, 60));
        assertThrows(IllegalArgumentException.class, () -> FeeSchedule.validateDiagnostic(4, 1));
        assertThrows(IllegalArgumentException.class, () -> FeeSchedule.validateDiagnostic(5, 16));
    }

    @Test
    public void feeLedgerCapsCreditAndSettlesLeasesOnce() {
        // Rate 200 and a second argument of 2, which the allowance below never exceeds.
        FeeLeaseLedger ledger = new FeeLeaseLedger(200, 2);
        // Order matters: user tiles are refused until setUserPoolAvailable(true) has been called.
        assertThrows(IllegalStateException.class, () -> ledger.recordUserTiles(1));
        ledger.setUserPoolAvailable(true);
        // After 245 user tiles the allowance reads 2, equal to the constructor's second argument,
        // so it acts as a cap.
        ledger.recordUserTiles(49 * 5);
        assertEquals(2, ledger.allowance());
        assertEquals(49 * 5, ledger.userTiles());
        // The lease takes the whole allowance of 2, so reserving even 1 more throws.
        long lease = ledger.reserve(2);
        assertEquals(0, ledger.allowance());
        assertThrows(IllegalArgumentException.class, () -> ledger.reserve(1));
        // Repeating a completion with the same count is accepted without double counting:
        // confirmed stays 1. The unused reserved tile returns to the allowance, and a different
        // count for the same lease is a conflict.
        ledger.complete(lease, 1);
        ledger.complete(lease, 1);
        refused("Conflicting settlement", () -> ledger.complete(lease, 2));
        assertEquals(1, ledger.developerTilesConfirmed());
        assertEquals(1, ledger.allowance());
        // FeeLedger has no leases: at rate 400, 24 user tiles earn an allowance of 1, and
        // recording 2 developer tiles is refused.
        FeeLedger plain = new FeeLedger(400, 10);
        plain.setUserPoolAvailable(true);
        plain.recordUserTiles(24);
        assertEquals(1, plain.developerAllowance());
        refused("Developer work exceeds earned allowance", () -> plain.recordDeveloperTiles(2));
    }

    @Test
    public void feeLedgerStateRoundTripsAndRestoresAnOpenLeaseAsUncertain() throws Exception {
        // A second argument of 100 keeps the cap out of the way, so 490 user tiles allow a
        // reservation of 4.
        FeeLeaseLedger ledger = new FeeLeaseLedger(200, 100);
        ledger.setUserPoolAvailable(true);
        ledger.recordUserTiles(49 * 10);
        ledger.reserve(4);
        String state = ledger.exportState();
        // An open lease is not resumed after import: its 4 tiles come back as uncertain, neither
        // confirmed nor leased, and the lease id reads 0.
        FeeLeaseLedger restored = FeeLeaseLedger.importState(state);
        assertEquals(4, restored.developerTilesUncertain());
        assertEquals(0, restored.openLeaseId());
        assertEquals(0, restored.developerTilesConfirmed());
        assertEquals(490, restored.userTiles());
        // The exported text is '|'-separated with a checksum, so changing the "|4|" field without
        // it must fail import.
        String tampered = state.replaceFirst("\\|4\\|", "|5|");
        refused("State checksum mismatch", () -> FeeLeaseLedger.importState(tampered));
        File file = new File(app.getFilesDir(), "fees.txt");
        FeeStateStore store = new FeeStateStore(file);
        store.save(restored);
        // load takes the same rate 200 the ledger was built with, and a saved then loaded ledger
        // exports identical state.
        assertEquals(restored.exportState(), store.load(200).exportState());
        Files.write(file.toPath(), "corrupt".getBytes(StandardCharsets.US_ASCII));
        // A corrupt file is refused and left on disk byte for byte rather than replaced with fresh
        // state.
        refused("Fee state corrupted; retained unchanged", () -> store.load(200));
        assertEquals("corrupt", new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII));
    }

    @Test
    public void thermalPowerConnectionAndCounters() {
        // With second argument 0, the ceiling of 8 halves to 4 at 39 and falls to 2 at 40; a
        // second argument of 1 at 30 also halves it.
        assertEquals(4, ThermalPolicy.ceiling(8, 0, 39));
        assertEquals(2, ThermalPolicy.ceiling(8, 0, 40));
        assertEquals(4, ThermalPolicy.ceiling(8, 1, 30));
        assertEquals(8, ThermalPolicy.ceiling(8, 0, 30));
        // With last argument 5, next stays at 4, and with 6 it rises to the ceiling of 8; a third
        // argument of 2 drops it from 8 straight to 2.
        assertEquals(4, ThermalPolicy.next(8, 4, 0, 30, 5));
        assertEquals(8, ThermalPolicy.next(8, 4, 0, 30, 6));
        assertEquals(2, ThermalPolicy.next(8, 8, 2, 30, 0));
        // Inputs 5,000,000 and 1,000 give 5.0. Lowering the last to 999 or raising the third to
        // 201,000,000 gives NaN, which callers must treat as no reading.
        assertEquals(5.0, PowerMath.cpuWatts(0, 0, 5_000_000, 1_000), 1e-9);
        assertTrue(Double.isNaN(PowerMath.cpuWatts(0, 0, 5_000_000, 999)));
        assertTrue(Double.isNaN(PowerMath.cpuWatts(0, 0, 201_000_000, 1_000)));
        // A negative 500,000 with 4,000 yields a positive 2.0, and the true flag turns the same
        // reading into NaN.
        assertEquals(2.0, PowerMath.batteryWatts(-500_000, 4_000, false), 1e-9);
        assertTrue(Double.isNaN(PowerMath.batteryWatts(-500_000, 4_000, true)));
        assertEquals(0.5, PowerMath.perGhs(2, 4), 1e-9);
        // cpuConsumer needs something after the "CPU/" prefix and rejects null.
        assertTrue(PowerMath.cpuConsumer("CPU/0") && !PowerMath.cpuConsumer("CPU/") && !PowerMath.cpuConsumer(null));
        // fromLog maps pool log lines to connection states and returns an empty string for an
        // unrecognized line.
        assertEquals("reconnecting", ConnectionState.fromLog("Pool disconnected; retrying"));
        assertEquals("preparing", ConnectionState.fromLog("Pool login authorized."));
        assertEquals("mining", ConnectionState.fromLog("Quantus job received; x"));
        assertEquals("", ConnectionState.fromLog("other"));
        // visibleRate reports 0 unless the state is mining and the rate is a number.
        assertEquals(0, ConnectionState.visibleRate("mining", Double.NaN), 0);
        assertEquals(0, ConnectionState.visibleRate("preparing", 5), 0);
        assertEquals(5, ConnectionState.visibleRate("mining", 5), 0);
        ChildWorkCounters counters = new ChildWorkCounters();
        // delta returns the increase since the key's last value, 8 - 5 = 3. A lower value without
        // the reset flag throws, while with it the signed difference 2 - 8 = -6 comes back.
        assertEquals(5, counters.delta("tiles", 5, false));
        assertEquals(3, counters.delta("tiles", 8, false));
        assertThrows(IllegalArgumentException.class, () -> counters.delta("tiles", 7, false));
        assertEquals(-6, counters.delta("tiles", 2, true));
    }

    @Test
    public void catalogLookupAndLocalizedTexts() {
        // Lookup falls back to the English key when a language has no entry ("pt") or the key is
        // unknown.
        assertEquals("Simpan", UiCatalog.get("in", "Save"));
        assertEquals("Save", UiCatalog.get("pt", "Save"));
        assertEquals("Unknown key", UiCatalog.get("de", "Unknown key"));
        // LegacyEnglish maps stored French texts back to English keys and passes other text
        // through.
        assertEquals("Stopped", LegacyEnglish.text("Arrêté"));
        assertEquals("Connecting to pool…", LegacyEnglish.text("Connexion au pool."));
        assertEquals("Other", LegacyEnglish.text("Other"));
        // localize reads the language from the app_language preferences, so the value is committed
        // before the lookups.
        app.getSharedPreferences("app_language", Context.MODE_PRIVATE).edit().putString("language", "de").commit();
        // Numbers inside templated messages are kept, while error details collapse to the
        // catalog's generic texts.
        assertEquals("Update wird geladen: 5%", UiText.localize(app, "Downloading update: 5%"));
        assertEquals("Automatisch · 4 Kerne", UiText.localize(app, "Automatic · 4 cores"));
        assertEquals(UiCatalog.get("de", "Update failed. See logs for details."), UiText.localize(app, "Update download failed: x"));
        assertEquals(UiCatalog.get("de", "Please check your settings."), UiText.localize(app, "Invalid engine"));
        // A rate of 250 basis points shows as a whole 2%.
        assertEquals("Pool: p:1 · Entwicklergebühr: 2%", UiText.poolFee(app, "p:1", 250));
        // statusKey picks one label from status text, connection state and two flags. Cooling wins
        // over stopping, and with the third argument false an engine error becomes a prompt to
        // open Details.
        assertEquals("Paused: high temperature", UiText.statusKey("Stopping… engine error, cooling", "mining", true, true));
        assertEquals("Stopping", UiText.statusKey("Stopping… engine error", "mining", true, true));
        assertEquals("Mining error. Open Details.", UiText.statusKey("Engine error", "mining", false, true));
        assertEquals("Stopped", UiText.statusKey("Session finished", "", false, true));
        assertEquals("Ready to start", UiText.statusKey("", "", false, false));
        // A reconnecting state overrides the "Computing" text, and "Preparing work…" maps to
        // preparing even with no state.
        assertEquals("Reconnecting to pool", UiText.statusKey("Computing", "reconnecting", true, true));
        assertEquals("Preparing mining", UiText.statusKey("Preparing work…", "", true, true));
        String estimate = "Estimated / day at session peak: ≈ €1.00 · INR unavailable\nPeak 2.00 GH/s · Data: today"
                + "\nAfter developer fee; custom pool fee excluded (unknown) · Before electricity · NOCK not included"
                + "\nFX: https://www.exchangerate-api.com";
        // compactEarnings keeps the first amount with a per-day suffix and turns the unavailable
        // currency and the peak note into catalog texts. It keeps the FX line unchanged.
        assertEquals("≈ €1.00/Tag · " + UiCatalog.get("de", "Estimate unavailable") + "\n"
                + UiCatalog.get("de", "At your session peak") + "\nFX: https://www.exchangerate-api.com", UiText.compactEarnings(app, estimate));
        String info = UiText.earningsInfo(app, estimate);
        // earningsInfo expands the same estimate into labeled peak and data lines plus the fee and
        // NOCK notes.
        assertTrue(info, info.contains("Spitze: 2.00 GH/s\nDatenstand: today") && info.contains(UiCatalog.get("de", "Custom pool fee is unknown and excluded"))
                && info.contains(UiCatalog.get("de", "NOCK rewards are not included")));
        assertEquals(UiCatalog.get("de", "Source data is out of date"), UiText.compactEarnings(app, "Daily estimate unavailable: source data is stale"));
    }

    @Test
    public void timedLogKeepsTenMinutesAndItsCaps() throws IOException {
        AtomicLong clock = new AtomicLong(1_000_000);
        // The injected clock lets the test move time without sleeping.
        TimedLog log = new TimedLog(new File(app.getFilesDir(), "logs/test.log"), clock::get);
        log.append("old");
        clock.addAndGet(60_000);
        // One append containing a newline yields two entries, and the overlong line is cut to
        // MAX_LINE_CHARS with " [truncated]" added.
        log.append("x".repeat(TimedLog.MAX_LINE_CHARS + 10) + "\nnew");
        assertEquals("old\n" + "x".repeat(TimedLog.MAX_LINE_CHARS) + " [truncated]\nnew\n", log.read(100_000));
        // A limit of 4 returns only the newest entry that fits.
        assertEquals("new\n", log.read(4));
        // The clock now sits exactly RETENTION_MS after "old" was written, which is enough to hide
        // it.
        clock.addAndGet(TimedLog.RETENTION_MS - 60_000);
        assertFalse(log.read(100_000).contains("old"));
        // Moving the clock back shows "old" again and hides the two later entries, so read filters
        // by timestamp at read time rather than deleting.
        clock.set(1_000_000);
        assertEquals("old\n", log.read(100_000));
        clock.set(2_000_000);
        String line = "y".repeat(4000);
        // 600 lines of 4,000 characters each exceed MAX_BYTES, yet the file must stay within it.
        for (int i = 0; i < 600; i++) log.append(line);
        assertTrue(new File(app.getFilesDir(), "logs/test.log").length() <= TimedLog.MAX_BYTES);
    }

    @Test
    public void updateRulesRefuseWhatIsNotTheTrustedRelease() {
        // The API URL itself passes. Each bad URL differs in one respect: scheme, port, query,
        // host, a dot segment, an encoded dot, or path prefix.
        UpdateRules.url(UpdateRules.API);
        for (String bad : new String[]{"http://updates.example/downloads/android/a", "https://updates.example:444/downloads/android/a",
                "https://updates.example/downloads/android/a?x=1", "https://other.example/downloads/android/a",
                "https://updates.example/downloads/android/../a", "https://updates.example/downloads/android/%2e", "https://updates.example/other/a"})
            assertThrows(bad, IllegalArgumentException.class, () -> UpdateRules.url(bad));
        // The path must carry the tag's version and build, and "build07" is refused for its
        // leading zero. "aXapk" is refused because the file name must match exactly.
        UpdateRules.asset("https://updates.example/downloads/android/1.2.3-build7/a.apk", "v1.2.3", "a.apk");
        refused("Wrong release asset URL", () -> UpdateRules.asset("https://updates.example/downloads/android/1.2.3-build07/a.apk", "v1.2.3", "a.apk"));
        refused("Wrong release asset URL", () -> UpdateRules.asset("https://updates.example/downloads/android/1.2.3-build7/aXapk", "v1.2.3", "a.apk"));
        // A tag without the leading "v" is refused.
        refused("Invalid release tag", () -> UpdateRules.asset("x", "1.2.3", "a.apk"));
        String sha = "a".repeat(64);
        // Each refusal below changes one argument of this accepted call: package, version 1 not
        // above 1, ABI, 28 in place of 29, size above MAX_APK, or a non-hex checksum.
        UpdateRules.manifest("ai.pearl.arm", 2, 1, "arm64-v8a", 29, 35, 10, sha);
        refused("Wrong update package", () -> UpdateRules.manifest("other", 2, 1, "arm64-v8a", 29, 35, 10, sha));
        refused("Update is not newer than installed build", () -> UpdateRules.manifest("ai.pearl.arm", 1, 1, "arm64-v8a", 29, 35, 10, sha));
        refused("Wrong update architecture", () -> UpdateRules.manifest("ai.pearl.arm", 2, 1, "x86_64", 29, 35, 10, sha));
        refused("Update requires a newer Android version", () -> UpdateRules.manifest("ai.pearl.arm", 2, 1, "arm64-v8a", 28, 35, 10, sha));
        refused("Invalid APK size", () -> UpdateRules.manifest("ai.pearl.arm", 2, 1, "arm64-v8a", 29, 35, UpdateRules.MAX_APK + 1, sha));
        // Sixty-four 'g' characters have the right length but are not hex.
        refused("Invalid APK checksum", () -> UpdateRules.manifest("ai.pearl.arm", 2, 1, "arm64-v8a", 29, 35, 10, "g".repeat(64)));
        assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", UpdateRules.digest(new byte[0]));
    }

    @Test
    public void earningsEstimatorAndRevenue() {
        // With "auto", the first supported device locale wins, including English when it comes
        // first, and English is the fallback; "in" is normalized to "id".
        assertEquals("fr", EarningsEstimator.language("auto", new Locale[]{Locale.JAPANESE, Locale.FRENCH}));
        assertEquals("en", EarningsEstimator.language("auto", new Locale[]{Locale.JAPANESE}));
        assertEquals("en", EarningsEstimator.language("auto", new Locale[]{Locale.ENGLISH, Locale.FRENCH}));
        assertEquals("id", EarningsEstimator.language("in", new Locale[0]));
        // The first currency is EUR for de but USD for zh, hi with a US locale gives USD alone,
        // and currenciesForSelection adds BDT for bn.
        assertArrayEquals(new String[]{"EUR", "USD"}, EarningsEstimator.currencies("de", Locale.US));
        assertArrayEquals(new String[]{"USD", "CNY"}, EarningsEstimator.currencies("zh", Locale.CHINA));
        assertArrayEquals(new String[]{"USD"}, EarningsEstimator.currencies("hi", Locale.US));
        assertArrayEquals(new String[]{"USD", "BDT"}, EarningsEstimator.currenciesForSelection("bn", Locale.US));
        // 10 × 2 × 1 at rate 200 gives 19.6, the product less 2%, while rate 300 is refused.
        assertEquals(0, new BigDecimal("19.6").compareTo(EarningsEstimator.dailyUsd(BigDecimal.TEN, new BigDecimal(2), BigDecimal.ONE, 200, 0)));
        assertThrows(IllegalArgumentException.class, () -> EarningsEstimator.dailyUsd(BigDecimal.TEN, BigDecimal.ONE, BigDecimal.ONE, 300, 0));
        // A last argument of 1 scales the result by 0.99; a zero second argument and a negative
        // first one fail with different messages.
        assertEquals(28.224, EarningsRepository.revenueUsd(1, 100, 2, 60, 1, 200, 0), 1e-9);
        assertEquals(28.224 * 0.99, EarningsRepository.revenueUsd(1, 100, 2, 60, 1, 200, 1), 1e-9);
        refused("Invalid inputs", () -> EarningsRepository.revenueUsd(1, 0, 2, 60, 1, 200, 0));
        refused("Invalid data", () -> EarningsRepository.revenueUsd(-1, 100, 2, 60, 1, 200, 0));
    }

    @Test
    public void workerPolicyMatchesProfilesOfThisDeviceOnly() throws Exception {
        // Without a saved profile, the recommendation is the core count capped at 4.
        assertTrue(WorkerPolicy.selftest().startsWith("Profile"));
        int cores = Runtime.getRuntime().availableProcessors();
        assertEquals(Math.min(4, cores), WorkerPolicy.recommended(app));
        // The fake runner fails every engine but cpu, so only cpu configurations can be ranked.
        JSONObject profile = SpeedCalibration.run(app, new SpeedCalibration.Runner() {
            @Override public void message(String value) { }
            @Override public JSONObject measure(String engine, int workers, int streams) throws Exception {
                if (!engine.equals("cpu")) throw new Exception("cpu only");
                return new JSONObject().put("tiles", 983040).put("checksum", "c").put("error", JSONObject.NULL)
                        .put("mac_equivalent_G_per_second", 1.0 / workers);
            }
        });
        assertEquals("cpu:" + Math.min(4, cores) + ":1", profile.getJSONArray("ranking").getJSONObject(0).getString("configuration"));
        // A calibration-profile.json with workers 1 overrides the core-based recommendation.
        profile.put("workers", 1);
        Files.write(new File(app.getFilesDir(), "calibration-profile.json").toPath(), profile.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(1, WorkerPolicy.recommended(app));
        // A speed profile from an older optimization revision is ignored and cpu is chosen; with
        // the current revision, hybrid and its 2 GPU streams are used.
        profile.put("engine", "hybrid").put("workers", 1).put("gpu_streams", 2).put("optimization_revision", 17);
        Files.write(new File(app.getFilesDir(), "speed-profile.json").toPath(), profile.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals("cpu", WorkerPolicy.bestEngine(app));
        profile.put("optimization_revision", WorkerPolicy.OPTIMIZATION_REVISION);
        Files.write(new File(app.getFilesDir(), "speed-profile.json").toPath(), profile.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals("hybrid", WorkerPolicy.bestEngine(app));
        assertEquals(2, WorkerPolicy.gpuStreams(app));
        // A profile recorded on another model is ignored as well.
        profile.put("model", "other phone");
        Files.write(new File(app.getFilesDir(), "speed-profile.json").toPath(), profile.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals("cpu", WorkerPolicy.bestEngine(app));
    }

    @Test
    public void sessionReportFromASnapshot() throws Exception {
        assertEquals("No recorded session.", SessionReport.text(new JSONObject()));
        String report = SessionReport.text(new JSONObject().put("started_elapsed", 1).put("merge_enabled", true)
                .put("nock_address", "N").put("user_tiles", 10_000).put("user_work_seconds", 10.0).put("tiles", 10_000)
                .put("cpu_tiles", 2_500).put("accepted", 98).put("rejected", 2).put("engine", "hybrid").put("threads", 4)
                .put("fee_rate_bps", 250).put("active", false).put("final_counters", true));
        // Expected lines follow from the snapshot: 2,500 of 10,000 CPU tiles is 25.00 %, and 98 of
        // 100 accepted is 98.00 %. 250 basis points print as 2 %, hybrid shows as CPU + GPU, and
        // the absent thermal field reads unavailable.
        for (String line : new String[]{"Identity: PEARL + NOCK", "NOCK address: N", "Personal: 1.05 GH/s average",
                "Developer fee: 2 % of completed work", "Engines: CPU + GPU · 4 configured CPU workers", "CPU: 2,500 (25.00 %)",
                "Confirmed acceptance rate: 98.00 %", "Maximum thermal status: unavailable", "Final engine counters received."})
            assertTrue(line + "\n" + report, report.contains(line));
    }

    @Test
    public void hvxFarfProbePreparesFreshVerifiedCopiesAndCleansUpOnce() throws Exception {
        File native_ = new File(app.getFilesDir(), "native");
        assertTrue(native_.mkdirs());
        // Pointing nativeLibraryDir here makes prepare read the probe and modules written below.
        app.getApplicationInfo().nativeLibraryDir = native_.getPath();
        File probe = new File(native_, "libpearl_hvx_path_probe.so");
        // The probe is a shell script that exits 0, so start() can really run on the host.
        Files.write(probe.toPath(), "#!/bin/sh\nexit 0\n".getBytes(StandardCharsets.US_ASCII));
        assertTrue(probe.setExecutable(true));
        // A 64-byte buffer with the ELF header bytes and byte 18 set to 164 is accepted as a
        // module; the final step shows 40 there is refused.
        byte[] elf = new byte[64];
        byte[] header = {0x7f, 'E', 'L', 'F', 1, 1};
        System.arraycopy(header, 0, elf, 0, header.length);
        elf[18] = (byte) 164;
        for (String module : new String[]{"libpearl_hvx_loader_skel.so", "libpearl_hvx_compat_skel.so"})
            Files.write(new File(native_, module).toPath(), elf);
        // Each prepare gets its own directory of fresh copies, and the mode decides which module
        // is selected.
        HvxFarfProbe.Prepared first = HvxFarfProbe.prepare(app, HvxFarfProbe.Mode.COMPAT);
        HvxFarfProbe.Prepared second = HvxFarfProbe.prepare(app, HvxFarfProbe.Mode.LOADER);
        assertNotEquals(first.directory, second.directory);
        assertEquals("libpearl_hvx_compat_skel.so", first.selectedModule.getName());
        assertArrayEquals(elf, Files.readAllBytes(first.selectedModule.toPath()));
        assertEquals("0x001f001f001f001f\n", new String(Files.readAllBytes(first.logConfig.toPath()), StandardCharsets.US_ASCII));
        JSONObject metadata = new JSONObject(first.describe());
        assertEquals(metadata.getJSONArray("modules").getJSONObject(0).getString("source_sha256"),
                metadata.getJSONArray("modules").getJSONObject(0).getString("copy_sha256"));
        // start runs the prepared probe once; a second call on the same copy throws.
        assertEquals(0, first.start().waitFor());
        assertThrows(IOException.class, first::start);
        // cleanupLogConfig deletes the file on the first call and returns false afterwards, while
        // the directory stays.
        assertTrue(first.cleanupLogConfig());
        assertFalse(first.logConfig.exists() || first.cleanupLogConfig());
        assertTrue(first.directory.isDirectory());
        // close also retires a prepared copy, so start is refused afterwards.
        second.close();
        assertThrows(IOException.class, second::start);
        // Rewriting byte 18 of the source loader module makes a fresh LOADER prepare fail.
        elf[18] = 40;
        Files.write(new File(native_, "libpearl_hvx_loader_skel.so").toPath(), elf);
        assertThrows(IOException.class, () -> HvxFarfProbe.prepare(app, HvxFarfProbe.Mode.LOADER));
    }
}
