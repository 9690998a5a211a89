/*
 * Holds the app's settings. Static getters and setters read and write the default
 * SharedPreferences for theme, typeface, background, verse display, bookmark, favorites, widgets
 * and text-to-speech, and the activity shows the preference screen for them. onCreate builds the
 * screen from several XML resources, removes entries that do not apply on a television or on older
 * API levels, and posts populateLanguages. That method fills the language list from
 * DhammapadaService's engine and then the voice list. onSharedPreferenceChanged batches widget
 * keys for onPause, closes the screen on a theme change and passes a language change to the
 * engine.
 */
package com.nortetra.dhammapada;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.nortetra.widget.SeekBarPreference;

import app.compat.NotificationHelper;
import app.compat.TextToSpeechCompat;
import app.compat.VoiceInfo;

import app.resources.DrawableIds;
import app.resources.StringIds;
import app.resources.StyleIds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Android preferences
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Static flag set by onSharedPreferenceChanged for widget-related keys and consumed in
     * onPause, so many edits lead to one widget refresh.
     */
    private static boolean widgetsChanged;
    /**
     * Holds a code in the form language + "_" + country, as built by populateLanguages;
     * populateVoices filters voices against it.
     */
    private static String ttsLanguage;
    private ListPreference ttsVoicePreference;
    /**
     * Set in onCreate from NotificationHelper.isTelevision; when true, the notification and
     * TTS-installer entries are removed.
     */
    private boolean televisionMode;

    public static int getWidgetSetting(Context context, int appWidgetId) {
        // The key is "wgt" followed by the widget id, for example "wgt42" for id 42, and the value
        // is 0 when unset.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("wgt" + Integer.toString(appWidgetId), 0);
    }

    public static int getWidgetTextColor(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("wgt_text_color", 0xff000000);
    }

    public static int getWidgetTextSize(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("wgt_text_size", 14);
    }

    /**
     * The preference argument is unused. Starts the TTS data installer; a negative code means it
     * could not be started, and returning false then lets the preference run its own default click
     * handling.
     */
    private boolean openTtsInstaller(Preference preference) {
        return TextToSpeechCompat.installTtsData(this) >= 0;
    }

    private void refreshLanguages() {
        populateLanguages();
    }

    public static void removeWidgetSetting(Context context, int appWidgetId) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Removes the same "wgt" + id key that setWidgetSetting writes.
        editor.remove("wgt" + Integer.toString(appWidgetId));
        editor.commit();
    }

    /**
    * Sets the option (default = true) whether displays a dialog related to install TTS data.
    */
    public static void setTtsAskInstall(Context context, boolean askInstall) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("tts_ask_install", askInstall);
        editor.commit();
    }

    public static void setBookmark(Context context, int position) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("bookmark", position);
        editor.commit();
    }

    /**
     * Stores the favorite with the given number.
     */
    public static void setFavorite(Context context, int number, long fav) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // The key is "fav" followed by the number, for example "fav3"; getFavorite reads it back
        // with a default of 0.
        editor.putLong("fav" + Integer.toString(number), fav);
        editor.commit();
    }

    public static void setTtsLanguage(Context context, String loc) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("tts_language", loc);
        editor.commit();
    }

    public static void setVerseCopy(Context context, int option) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("verse_copy", option);
        editor.commit();
    }

    public static void setVerseTextSize(Context context, int textSize) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("verse_text_size", textSize);
        editor.commit();
    }

    public static void setWidgetSetting(Context context, int appWidgetId, int option) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("wgt" + Integer.toString(appWidgetId), option);
        editor.commit();
    }

    /**
     * A parsed index of 0 selects the default style, and any other index selects the alternate
     * one. It has to run before super.onCreate to take effect, and a non-numeric stored value
     * throws NumberFormatException.
     */
    public static void applyTheme(Context ctx, ContextThemeWrapper cw) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        int themeIndex = Integer.parseInt(prefs.getString("app_theme", "0"));
        cw.setTheme(themeIndex == 0 ? StyleIds.themeDefault : StyleIds.themeAlternate);
    }

    /**
     * Shows the label of the selected entry as the summary; with no selection getEntry returns
     * null and the summary is cleared.
     */
    static void updateSummary(ListPreference listPreference) {
        listPreference.setSummary(listPreference.getEntry());
    }

    public static boolean isTtsAskInstall(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("tts_ask_install", true);
    }

    /**
     * Stored as a string by a list preference. resolveBackground reads 0 as a random choice and 1
     * to 3 as a fixed image.
     */
    public static int getAppBackground(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.parseInt(sp.getString("app_background", "1"));
    }

    public static int getBackgroundResource(Context context) {
        return resolveBackground(getAppBackground(context));
    }

    /**
     * Returns the bookmark position, 100 if none.
     */
    public static int getBookmark(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt("bookmark", 100);
    }

    /**
     * Returns the favorite with the given number, 0 if none.
     */
    public static long getFavorite(Context context, int number) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getLong("fav" + Integer.toString(number), 0);
    }

    /**
     * Any value outside 0 to 3 returns 0, meaning no drawable. For example, 2 gives background2,
     * while 0 makes a fresh random choice on every call.
     */
    public static int resolveBackground(int bg) {
        if (bg == 0) {
            // Generate a random number (in the range 1..3) to fetch a random background.
            bg = (new Random()).nextInt(3) + 1;
        }
        return bg == 1 ? DrawableIds.background1 : bg == 2 ? DrawableIds.background2 : bg == 3 ? DrawableIds.background3 : 0;
    }

    public static int getTypefaceSetting(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.parseInt(sp.getString("typeface", "1"));
    }

    public static boolean isKeepScreenOn(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("keep_screen_on", false);
    }

    /**
     * Splits on underscores: "en_US" gives Locale("en", "US"), "en" gives Locale("en"), and any
     * further parts are ignored. An empty string makes nextToken throw NoSuchElementException.
     */
    private Locale parseLocale(String code) {
        String lang, country;
        Locale loc;
        StringTokenizer tk = new StringTokenizer(code, "_");
        lang = tk.nextToken();
        if (tk.hasMoreTokens()) {
            country = tk.nextToken();
            loc = new Locale(lang, country);
        } else {
            loc = new Locale(lang);
        }
        return loc;
    }

    public static boolean isShowBackground(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("show_background", true);
    }

    public static int getAppTheme(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.parseInt(sp.getString("app_theme", "0"));
    }

    public static boolean isTtsContinuous(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("tts_continuous", false);
    }

    /**
     * Gets the Locale preference for TTS.
     *
     * @return Locale
     */
    public static Locale getTtsLocale(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Both a language and a country are required. "en_US" gives a Locale, while "" (unset),
        // "en" or "en_" each split into fewer than two parts and return null.
        String code = sp.getString("tts_language", "");
        String[] codes = code.split("_");
        if (codes.length >= 2) {
            return new Locale(codes[0], codes[1]);
        }
        return null;
    }

    /**
     * Resolves the stored name against the running engine, so it returns null when no voice is
     * stored, no engine is running or the engine no longer offers that name.
     */
    public static VoiceInfo getTtsVoice(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String voice = sp.getString("tts_voice", "");
        if (voice.length() > 0) {
            return DhammapadaService.findVoice(voice);
        }
        return null;
    }

    public static String getTtsVoiceName(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString("tts_voice", "");
    }

    public static Typeface getTypeface(Context context) {
        // The stored setting 1, which is also the default, gives SERIF, 2 gives SANS_SERIF, and
        // anything else gives DEFAULT.
        switch (getTypefaceSetting(context)) {
            case 1:
                return Typeface.SERIF;
            case 2:
                return Typeface.SANS_SERIF;
            default:
                return Typeface.DEFAULT;
        }
    }

    public static int getVerseCopy(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt("verse_copy", 3);
    }

    public static boolean isVerseDiacritics(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is true only from API 18 (JELLY_BEAN_MR2) on.
        return sp.getBoolean("verse_diacritics", Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2);
    }

    public static boolean isVerseJustified(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("verse_justified", true);
    }

    public static boolean isVerseShowPali(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("verse_show_pali", true);
    }

    public static int getVerseTextSize(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt("verse_text_size", 18);
    }

    public static int getWidgetBgColor(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("wgt_bg_color", 0xc0d89d4c);
    }

    /**
     * Builds the language list. The locale named by the ttsLanguage and ttsCountry strings comes
     * first if the engine supports it down to the country; every engine locale with the same
     * language follows.
     */
    public void populateLanguages() {
        List<Locale> languages = new ArrayList<>();
        List<String> labels, values;

        Locale base = new Locale(getString(StringIds.ttsLanguage), getString(StringIds.ttsCountry));
        int result = DhammapadaService.checkLanguage(base);
        // LANG_COUNTRY_AVAILABLE and LANG_COUNTRY_VAR_AVAILABLE pass this test; support for the
        // language alone, or missing data, does not.
        if (result >= TextToSpeech.LANG_COUNTRY_AVAILABLE) {
            languages.add(base);
        }

        String defLocale = "";

        Set<Locale> engineLocales = DhammapadaService.getAvailableLanguages();
        if (engineLocales != null) {
            for (Locale locale : engineLocales) {
                String lang;
                // A locale whose getLanguage throws is skipped instead of ending the loop.
                try {
                    lang = locale.getLanguage();
                } catch (Exception e) {
                    continue;
                }
                if (lang.equals(getString(StringIds.ttsLanguage))) {
                    languages.add(locale);
                }
            }
        }

        labels = new ArrayList<>(languages.size());
        values = new ArrayList<>(languages.size());

        int pos = 0;
        for (Locale l : languages) {
            String code = l.getLanguage() + "_" + l.getCountry();
            String label = l.getDisplayName(base);

            // The base locale can also come back from the engine, so codes are de-duplicated and
            // the labels and values lists stay parallel and unique.
            if (values.indexOf(code) < 0) {
                labels.add(label);
                values.add(code);
            }
            // The default is the first entry's code, overridden by the base locale's code whenever
            // the base appears, so the base wins when it is present.
            if (pos == 0 || l.equals(base)) {
                defLocale = code;
            }
            pos++;
        }

        ListPreference languagePreference = (ListPreference)findPreference("tts_language");

        languagePreference.setEntries(labels.toArray(new CharSequence[0]));
        languagePreference.setEntryValues(values.toArray(new CharSequence[0]));
        languagePreference.setDefaultValue(defLocale);

        // pos counts every locale seen, duplicates included. With none, the preference is disabled
        // and the voice list is not touched.
        if (pos > 0) {
            updateSummary(languagePreference);
            languagePreference.setEnabled(true);
            ttsLanguage = languagePreference.getValue();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                populateVoices();
            }
        } else {
            languagePreference.setEnabled(false);
        }
    }

    /**
     * Keeps only voices whose language_country code equals ttsLanguage; for example, a voice with
     * locale en_US is kept when ttsLanguage is "en_US". The selected value is then set to the
     * engine's current voice name, even if that voice is not among the filtered entries. Any
     * exception is swallowed, and one thrown before setEntries leaves the previous list in place.
     */
    public void populateVoices() {
        try {
            List<VoiceInfo> allVoices = new ArrayList<>();
            DhammapadaService.getVoices(allVoices);

            ArrayList<VoiceInfo> voices = new ArrayList<>();
            for (int i = 0; i < allVoices.size(); i++) {
                VoiceInfo info = allVoices.get(i);
                Locale locale = info.getLocale();
                String code = String.format("%s_%s", locale.getLanguage(), locale.getCountry());
                if (code.equals(ttsLanguage)) {
                    voices.add(info);
                }
            }

            List<String> labels = new ArrayList<>(voices.size()), values = new ArrayList<>(voices.size());
            for (VoiceInfo v: voices) {
                labels.add(v.getName());
                values.add(v.getName());
            }

            ListPreference voicePreference = (ListPreference) findPreference("tts_voice");

            voicePreference.setEntries(labels.toArray(new CharSequence[0]));
            voicePreference.setEntryValues(values.toArray(new CharSequence[0]));

            VoiceInfo defaultVoice = DhammapadaService.getDefaultVoice();
            if (defaultVoice != null) {
                voicePreference.setValue(defaultVoice.getName());
                updateSummary(voicePreference);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs AppWidget's options-changed handler with null options for every placed instance of that
     * provider.
     */
    protected void updateWidgets() {
        Context context = getApplicationContext();

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName provider = new ComponentName(this, AppWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(provider);
        AppWidget widget = new AppWidget();

        for (int appWidgetId : appWidgetIds) {
            widget.onAppWidgetOptionsChanged(this, appWidgetManager, appWidgetId, null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applyTheme(this, this);
        super.onCreate(savedInstanceState);

        // RESULT_OK is the default outcome; a theme change replaces it with RESULT_FIRST_USER
        // before finishing.
        setResult(RESULT_OK);
        // Reset because the field is static and may still hold a value from an earlier instance.
        widgetsChanged = false;
        televisionMode = NotificationHelper.isTelevision(getApplicationContext());

        addPreferencesFromResource(R.xml.settingsPreferences);

        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        updateSummary((ListPreference)findPreference("app_theme"));
        updateSummary((ListPreference)findPreference("typeface"));
        updateSummary((ListPreference)findPreference("app_background"));

        // Notification and TTS-installer entries are left out on a television.
        if (!televisionMode) {
            addPreferencesFromResource(R.xml.notificationPreferences);
        }

        Preference notificationPreference = findPreference("notification_settings");
        int apiLevel = Build.VERSION.SDK_INT;
        // The notification entry gets a click handler only on API 21 and above and only off a
        // television; otherwise it is removed from the "app" category.
        if (apiLevel >= Build.VERSION_CODES.LOLLIPOP && !televisionMode) {
            notificationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        NotificationHelper.openChannelSettings(SettingsActivity.this);
                    } else {
                        NotificationHelper.openNotificationSettings(SettingsActivity.this);
                    }
                    return true;
                }
            });
        } else {
            PreferenceCategory notificationCategory = (PreferenceCategory)findPreference("app");
            notificationCategory.removePreference(notificationPreference);
        }

        addPreferencesFromResource(R.xml.ttsPreferences);

        Preference ttsInstaller = findPreference("tts_settings");
        PreferenceCategory ttsPreferences = (PreferenceCategory)findPreference("tts");
        if (televisionMode) {
            ttsPreferences.removePreference(ttsInstaller);
        } else {
            // The installer's result decides whether the click counts as handled.
            ttsInstaller.setOnPreferenceClickListener(pref -> openTtsInstaller(pref));
        }

        ttsVoicePreference = (ListPreference)findPreference("tts_voice");
        // Voices are listed only from API 21 on, matching the LOLLIPOP checks in populateLanguages
        // and onSharedPreferenceChanged.
        if (apiLevel < Build.VERSION_CODES.LOLLIPOP) {
            ttsPreferences.removePreference(ttsVoicePreference);
        }

        // Fill the list of the languages shortly after the screen is shown
        findViewById(android.R.id.content).postDelayed(() -> refreshLanguages(), 35);

        // Forwards key events to a selected SeekBarPreference so its value can change from the
        // keyboard. The getClass() == test matches that exact class only, not its subclasses.
        getListView().setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View view, int keyCode, KeyEvent e) {
                Object preference = ((ListView)view).getSelectedItem();
                if (preference != null && preference.getClass() == SeekBarPreference.class) {
                    return ((SeekBarPreference)preference).onKey(view, keyCode, e);
                }
                return false;
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The widget refresh waits until here, so a burst of color, size or background edits leads
        // to one update when the screen is left.
        if (widgetsChanged) {
            widgetsChanged = false;
            updateWidgets();
        }
    }

    @Override
    protected void onDestroy() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("wgt_bg_color") || key.equals("wgt_text_color") || key.equals("wgt_text_size")
                || key.equals("typeface") || key.equals("show_background") || key.equals("app_background")) {
            // widgets are updated in onPause
            widgetsChanged = true;
        }
        // The screen finishes instead of restyling itself, because setTheme acts only when applied
        // before the window is built in onCreate.
        if (key.equals("app_theme")) {
            setResult(RESULT_FIRST_USER);
            finish();
        } else if (key.equals("typeface") || key.equals("app_background")) {
            updateSummary((ListPreference)findPreference(key));
        } else if (key.equals("tts_language")) {
            ListPreference languagePreference = (ListPreference)findPreference(key);
            ttsLanguage = languagePreference.getValue();
            updateSummary((ListPreference)findPreference(key));
            // From API 21 on, the engine switches to the parsed locale and the voice list is
            // rebuilt for it; below that, only the stored value and the summary change.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                DhammapadaService.setLanguage(parseLocale(ttsLanguage));
                ttsLanguage = languagePreference.getValue();
                populateVoices();
            }
        } else if (key.equals("tts_voice")) {
            updateSummary((ListPreference)findPreference(key));
        }
    }
}
