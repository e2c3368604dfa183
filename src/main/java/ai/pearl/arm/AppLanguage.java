/*
 * Resolves the app's display language from a saved preference and the system locale list, and
 * applies it by wrapping a Context in a configuration carrying that locale. The preference holds
 * one of CODES and defaults to "auto". locale() passes it and the system list to
 * EarningsEstimator.language, then adds a script and a region. add() builds a language picker
 * whose selection writes the preference and recreates the activity.
 */
package ai.pearl.arm;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;

final class AppLanguage {
  /**
   * CODES and NAMES are parallel: a spinner position indexes both, so the entries must stay in the
   * same order and count.
   */
  static final String[] CODES = {"auto","en","de","es","fr","zh","hi","bn","id"};
  static final String[] NAMES = {"Automatic / System","English","Deutsch","Español","Français","简体中文","हिन्दी","বাংলা","Bahasa Indonesia"};

  static String choice(Context context) {
    return context.getSharedPreferences("app_language", Context.MODE_PRIVATE)
        .getString("language", "auto");
  }

  static Locale system() {
    return Resources.getSystem().getConfiguration().getLocales().get(0);
  }

  static Locale locale(Context context) {
    LocaleList list = Resources.getSystem().getConfiguration().getLocales();
    Locale[] locales = new Locale[list.size()];
    for (int i = 0; i < locales.length; i++) locales[i] = list.get(i);
    String language = EarningsEstimator.language(choice(context), locales);
    Locale.Builder builder = new Locale.Builder().setLanguage(language);
    // Simplified Chinese gets the Hans script. The region comes from the first system locale when
    // it has one, so choosing de on an en-GB system yields de-GB.
    if (language.equals("zh")) builder.setScript("Hans");
    String country = system().getCountry();
    if (!country.isEmpty()) builder.setRegion(country);
    return builder.build();
  }

  static Context wrap(Context base) {
    Configuration configuration = new Configuration(base.getResources().getConfiguration());
    configuration.setLocale(locale(base));
    return base.createConfigurationContext(configuration);
  }

  static String[] displayNames(Context context) {
    String[] names = NAMES.clone();
    // Only the automatic entry is localized; the other names stay in their own language.
    names[0] = text(context, "Automatic / System");
    return names;
  }

  static void add(final Activity activity, LinearLayout root, int color) {
    TextView label = new TextView(activity);
    label.setText(text(activity, "Language"));
    label.setTextColor(color);
    label.setTextSize(12);
    root.addView(label);
    Spinner spinner = new Spinner(activity);
    spinner.setContentDescription(text(activity, "Language"));
    spinner.setAdapter(new ArrayAdapter<>(activity,
        android.R.layout.simple_spinner_dropdown_item, displayNames(activity)));
    // An unknown stored code gives indexOf -1, which is clamped to the automatic entry.
    spinner.setSelection(Math.max(0, Arrays.asList(CODES).indexOf(choice(activity))));
    root.addView(spinner);
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String selected = CODES[position];
        // Spinners also report their initial selection, so returning when it matches the saved
        // value keeps recreate from looping.
        if (selected.equals(choice(activity))) return;
        activity.getSharedPreferences("app_language", Context.MODE_PRIVATE)
            .edit().putString("language", selected).apply();
        activity.recreate();
      }
      @Override public void onNothingSelected(AdapterView<?> parent) {}
    });
  }

  static String text(Context context, String english) {
    return UiText.localize(context, english);
  }
}
