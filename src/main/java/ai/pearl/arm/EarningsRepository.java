/*
 * Fetches coin network and market data and exchange rates in the background, caches them in memory
 * and in shared preferences, and turns them into a localized daily earnings line. display() is the
 * entry point: it queues request() for the coin, then reads whatever the cache already holds. The
 * first call therefore usually reports that data is unavailable, and later calls see the fetched
 * data. request() allows one attempt per key every five minutes and one fetch in flight, and the
 * two-thread pool runs fetch() and checks the JSON before caching it.
 */
package ai.pearl.arm;

import android.content.Context;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class EarningsRepository {
  private static EarningsRepository instance;
  private final Context context;
  /**
   * Keyed by coin name or "fx". Pool threads write it and display reads it, so the maps are
   * concurrent.
   */
  private final ConcurrentHashMap<String,JSONObject> cache = new ConcurrentHashMap<>();
  private final Set<String> fetching = Collections.newSetFromMap(new ConcurrentHashMap<>());
  /**
   * Elapsed realtime of the last attempt for each key, recorded before the fetch so that failed
   * attempts also wait out the interval.
   */
  private final ConcurrentHashMap<String,Long> attempted = new ConcurrentHashMap<>();
  private final ExecutorService executor = Executors.newFixedThreadPool(2);

  private EarningsRepository(Context context) {
    this.context = context;
    for (String key : new String[]{"pearl","quantus","fx"}) {
      try {
        String text = context.getSharedPreferences("earnings_cache", Context.MODE_PRIVATE)
            .getString(key, null);
        // A stored entry that fails to parse is skipped, leaving that key empty until it is
        // fetched.
        if (text != null) cache.put(key, new JSONObject(text));
      } catch (Exception ignored) {}
    }
  }

  static synchronized EarningsRepository get(Context context) {
    // Holds the application context, so the singleton does not keep an activity alive.
    if (instance == null) instance = new EarningsRepository(context.getApplicationContext());
    return instance;
  }

  private JSONObject fetch(String target) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
    try {
      connection.setConnectTimeout(8_000);
      connection.setReadTimeout(12_000);
      // Redirects are not followed, so any 3xx answer fails the 200 check.
      connection.setInstanceFollowRedirects(false);
      if (connection.getResponseCode() != 200) throw new IOException("HTTP response");
      try (InputStream input = connection.getInputStream();
           ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
          // The body is limited to 262_144 bytes, and checking before each write stops a large
          // response from growing the buffer further.
          if (output.size() + read > 262_144) throw new IOException("Oversized data");
          output.write(buffer, 0, read);
        }
        return new JSONObject(output.toString("UTF-8"));
      }
    } finally {
      connection.disconnect();
    }
  }

  private void request(String key) {
    long now = SystemClock.elapsedRealtime();
    Long last = attempted.get(key);
    // A request within 300_000 ms of the last attempt, or while a fetch for the key is running,
    // returns at once.
    if (last != null && now - last < 300_000) return;
    if (!fetching.add(key)) return;
    attempted.put(key, now);
    executor.execute(() -> {
      try {
        String address = key.equals("fx")
            ? "https://open.er-api.com/v6/latest/USD"
            : "https://miningcalculator.poolmouillay.com/api/network?coin=" + key;
        JSONObject json = fetch(address);
        // Failed checks and JSON exceptions both land in the catch, so a bad response leaves the
        // previous cache entry in place.
        boolean valid = key.equals("fx")
            ? "success".equals(json.getString("result"))
            && "USD".equals(json.getString("base_code"))
            && json.getJSONObject("rates") != null
            : key.equals(json.getString("coin"))
            && json.getJSONObject("network") != null
            && json.getJSONObject("market") != null;
        if (!valid) throw new IOException(key.equals("fx") ? "FX schema" : "Coin mismatch");
        cache.put(key, json);
        context.getSharedPreferences("earnings_cache", Context.MODE_PRIVATE)
            .edit().putString(key, json.toString()).apply();
      } catch (Exception ignored) {
      } finally {
        // Removed in finally, so a failed fetch does not block later requests for this key.
        fetching.remove(key);
      }
    });
  }

  static double revenueUsd(double hashRate, double networkRate, double reward,
      double blockSeconds, double usdPerCoin, int developerFeeBps,
      double poolFeePercent) {
    for (double value : new double[]{hashRate, networkRate, reward, blockSeconds,
        usdPerCoin, poolFeePercent})
      if (!Double.isFinite(value) || value < 0) throw new IllegalArgumentException("Invalid data");
    if (networkRate == 0 || blockSeconds == 0 || usdPerCoin == 0
        || (developerFeeBps != 200 && developerFeeBps != 400)
        || poolFeePercent >= 100) throw new IllegalArgumentException("Invalid inputs");
    // Multiplies the share of the network rate by blocks per day, reward and price, then takes off
    // the fees. For example, 1e9 H/s against 1e12 with 60 s blocks, reward 2, price 0.5, 200 bps
    // and a 1% pool fee gives 0.001 × 1440 × 2 × 0.5 × 0.98 × 0.99 = 1.397088.
    double value = (hashRate / networkRate) * (86_400.0 / blockSeconds) * reward
        * usdPerCoin * (1 - developerFeeBps / 10_000.0) * (1 - poolFeePercent / 100.0);
    if (!Double.isFinite(value)) throw new IllegalArgumentException("Invalid result");
    return value;
  }

  // Allows timestamps up to five minutes ahead of the local clock.
  private static boolean recent(long timestamp, long now, long maxAge) {
    // Timestamps are Unix seconds, and zero or below counts as missing.
    return timestamp > 0 && timestamp <= now + 300 && now - timestamp <= maxAge;
  }

  private static String amount(double value, String code, Locale locale) {
    NumberFormat format = NumberFormat.getCurrencyInstance(locale);
    format.setCurrency(Currency.getInstance(code));
    // Smaller amounts get more decimals: six under 0.01, four under 1, otherwise two. Positive
    // values below 0.000001 print as less than that amount.
    format.setMaximumFractionDigits(value < 0.01 ? 6 : value < 1 ? 4 : 2);
    return value > 0 && value < 0.000001
        ? "< " + format.format(0.000001) : format.format(value);
  }

  String display(String coin, double peakHashRate, String poolAddress, boolean merged) {
    // Queued before the hash-rate check, so data loads while the app waits for work.
    request(coin);
    Locale locale = AppLanguage.locale(context);
    String[] currencies = EarningsEstimator.currenciesForSelection(
        AppLanguage.choice(context), locale);
    if (!Double.isFinite(peakHashRate) || peakHashRate <= 0)
      return "Daily estimate at session peak: waiting for personal work";
    JSONObject data = cache.get(coin);
    if (data == null) return "Daily estimate at session peak: data unavailable";
    // Any exception in this block, including a missing key, yields the generic unavailable text.
    try {
      JSONObject network = data.getJSONObject("network");
      JSONObject market = data.getJSONObject("market");
      long now = System.currentTimeMillis() / 1000L;
      if (!"H/s".equals(network.getString("units")) || !market.optBoolean("ok"))
        throw new IOException("Missing source");
      long networkTime = network.getLong("observedAt");
      long marketTime = market.getLong("updatedAt");
      // Network data may be at most 900 s old, and market and collection times at most 1800 s.
      if (!recent(networkTime, now, 900) || !recent(marketTime, now, 1800)
          || !recent(data.getLong("collectedAt"), now, 1800))
        return "Daily estimate unavailable: source data is stale";
      PoolEndpoint endpoint = PoolEndpoint.parse(poolAddress);
      // Only endpoints where isMouillay is true take the pool fee from the data; others use zero,
      // and the text says the fee is excluded.
      double poolFeePercent = endpoint.isMouillay() ? data.getDouble("poolFeePercent") : 0;
      // The peak rate is in GH/s for pearl and MH/s otherwise, matching the unit printed below, so
      // it is scaled to H/s, the unit the network data must report.
      double hashRate = peakHashRate * (coin.equals("pearl") ? 1_000_000_000 : 1_000_000);
      double baseUsd = revenueUsd(hashRate, network.getDouble("hashrate"),
          network.getDouble("blockReward"), network.getDouble("blockTimeSeconds"),
          market.getDouble("usd"), endpoint.feeRateBps(), poolFeePercent);
      StringBuilder converted = new StringBuilder();
      boolean usesFx = false;
      long oldest = Math.min(networkTime, marketTime);
      for (String code : currencies) {
        double value = code.equals("USD") ? baseUsd : Double.NaN;
        if (!code.equals("USD") && market.has(code.toLowerCase(Locale.ROOT))) {
          double quote = market.getDouble(code.toLowerCase(Locale.ROOT));
          if (!Double.isFinite(quote) || quote <= 0)
            throw new IOException("Invalid market quote");
          // A market quote is converted through the coin's USD price: a base of 1.0 USD with usd
          // 0.5 and eur 0.45 gives 0.9 EUR.
          value = baseUsd * quote / market.getDouble("usd");
        } else if (!code.equals("USD")) {
          request("fx");
          JSONObject fx = cache.get("fx");
          // Rates that are missing or older than 172_800 s mark only that currency as unavailable;
          // the other currencies still show.
          if (fx == null || !recent(fx.getLong("time_last_update_unix"), now, 172_800)) {
            if (converted.length() > 0) converted.append(" · ");
            converted.append(code).append(" unavailable");
            continue;
          }
          // A code absent from the rates throws, which discards the whole line.
          double rate = fx.getJSONObject("rates").getDouble(code);
          if (!Double.isFinite(rate) || rate <= 0)
            throw new IOException("FX rate");
          // The shown data time is the oldest source used, so the FX time counts once FX is
          // involved.
          oldest = Math.min(oldest, fx.getLong("time_last_update_unix"));
          usesFx = true;
          value = baseUsd * rate;
        }
        if (!Double.isFinite(value) || value < 0)
          throw new IOException("Invalid price");
        if (converted.length() > 0) converted.append(" · ");
        converted.append(amount(value, code, locale));
      }
      String age = DateFormat.getDateTimeInstance(
          DateFormat.SHORT, DateFormat.SHORT, locale).format(new Date(oldest * 1_000L));
      return "Estimated / day at session peak: ≈ " + converted
          + "\nPeak " + String.format(locale, "%.2f", peakHashRate)
          + (coin.equals("pearl") ? " GH/s" : " MH/s") + " · Data: " + age
          + "\nAfter developer fee" + (endpoint.isMouillay() ? " and pool fee"
          : "; custom pool fee excluded (unknown)")
          + " · Before electricity"
          + (merged ? " · NOCK not included" : "")
          + (usesFx ? "\nFX: https://www.exchangerate-api.com" : "");
    } catch (Exception ignored) {
      return "Daily estimate at session peak: data unavailable";
    }
  }
}
