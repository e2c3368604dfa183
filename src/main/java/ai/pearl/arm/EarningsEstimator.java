/*
 * Chooses the supported app language, the currencies to show for it, and a fee-adjusted daily USD
 * value. Every language code passes through supported(), which reduces it to one of eight codes
 * and falls back to English.
 */
package ai.pearl.arm;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Locale;

public final class EarningsEstimator {
  private EarningsEstimator() {}

  public static String language(String choice, Locale[] systemLocales) {
    if (choice != null && !choice.equals("auto")) return supported(choice);
    for (Locale locale : systemLocales) {
      String language = supported(locale.getLanguage());
      // An English fallback is skipped unless the locale really is English, so a system list of ja
      // then fr picks fr; an empty list ends with en.
      if (!language.equals("en") || locale.getLanguage().equals("en")) return language;
    }
    return "en";
  }

  private static String supported(String language) {
    // Only the part before - or _ counts, so zh_Hant_TW becomes zh.
    String primary = language.toLowerCase(Locale.ROOT).split("[-_]")[0];
    if (primary.equals("in")) primary = "id";
    for (String supported : new String[]{"en","de","es","fr","zh","hi","bn","id"}) {
      if (supported.equals(primary)) return primary;
    }
    return "en";
  }

  public static String[] currencies(String language, Locale locale) {
    language = supported(language);
    if (language.equals("en") || language.equals("de")
        || language.equals("es") || language.equals("fr")) {
      return new String[]{"EUR", "USD"};
    }
    String local;
    // Currency.getInstance throws IllegalArgumentException for a locale without a country, such as
    // the language-only locale that currenciesForSelection builds for an explicit choice; choosing
    // hi therefore gives USD and INR.
    try {
      local = Currency.getInstance(locale).getCurrencyCode();
    } catch (IllegalArgumentException ignored) {
      local = language.equals("zh") ? "CNY"
          : language.equals("hi") ? "INR"
              : language.equals("bn") ? "BDT" : "IDR";
    }
    return local.equals("USD") ? new String[]{"USD"}
        : new String[]{"USD", local};
  }

  public static String[] currenciesForSelection(String choice, Locale systemLocale) {
    if (choice != null && !choice.equals("auto")) {
      String language = supported(choice);
      return currencies(language, new Locale(language));
    }
    return currencies(systemLocale.getLanguage(), systemLocale);
  }

  public static BigDecimal dailyUsd(BigDecimal dailyCoins, BigDecimal usdPerCoin,
      BigDecimal probability, int developerFeeBps, int poolFeeBps) {
    if (dailyCoins.signum() < 0 || usdPerCoin.signum() < 0 || probability.signum() < 0
        || (developerFeeBps != 200 && developerFeeBps != 400)
        || poolFeeBps < 0 || poolFeeBps >= 10_000)
      throw new IllegalArgumentException("Invalid estimate inputs");
    // Fees in basis points become scale-4 factors, so 200 gives 0.9800. For example, 10 coins at
    // 0.5 USD with probability 1 and a pool fee of 100 give 4.851.
    return dailyCoins.multiply(usdPerCoin).multiply(probability)
        .multiply(BigDecimal.valueOf(10_000 - developerFeeBps, 4))
        .multiply(BigDecimal.valueOf(10_000 - poolFeeBps, 4));
  }
}
